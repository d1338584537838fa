/*
 * Simulates an HTTP servlet request built from a URL string, for use in tests. The constructor
 * splits the URL into scheme, host, port, path and query parameters, and finds the servlet path
 * and path info using the context's URL patterns. Header names are lowercased into a MultiMap. The
 * Content-Type header is the only source of the character encoding, which query decoding,
 * post-data byte conversion and getReader all read through ContentType. The setPostData methods
 * replace the body stream and switch the method to POST. getReader and getInputStream exclude each
 * other, and dispatchers handed out are remembered so getForwardedToURI and getIncludedURI can
 * inspect them later.
 */
package org.lanvotro.mock.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.lanvotro.mock.util.CollectionEnumeration;
import org.lanvotro.mock.util.MultiMap;

public class MockHttpServletRequest implements HttpServletRequest {

	// This is NOT a complete list.
	static final String CONTENT_TYPE = "content-type";
    static final String CONTENT_LENGTH = "content-length";
    static final String HOST = "host";
    static final String CHARSET = "charset";

    private String requestedSessionId;
    private boolean requestedSessionIdFromCookie;
    private boolean requestedSessionIdFromURL;
    private boolean isRequestedSessionIdValid;
    private int localPort;
    private int serverPort;
    private int remotePort;
    private String serverName;
    private String localName;
    private String remoteHost;
    private String localAddress;
    private String remoteAddress;
    private String authType;
    private String remoteUser;
    private HashMap attributes = new HashMap();
    private MultiMap params = new MultiMap();
    /**
     * Keys are always lowercased, both by setHeader and by every lookup.
     */
    private MultiMap headers = new MultiMap();
    private Principal userPrincipal;
    private Cookie[] cookies;
    private HttpSession session;
    private String protocol = "HTTP/1.1";
    private ArrayList locales = new ArrayList();
    /**
     * These flags enforce that only one of getReader and getInputStream is used per request.
     */
    private boolean calledGetInputStream;
    private boolean calledGetReader;
    /**
     * This starts as an empty stream and is replaced by each setPostData call.
     */
    private ServletInputStream inputStream;

    private final static String POST = "POST";
	private final static String GET = "GET";
	
    private String method;
    private String pathInfo;
    private String queryString;
    private String requestURI;
    private String servletPath;
    private String scheme;
    private StringBuffer requestURL;
    private MockServletContext context;
    /**
     * This is created on first use and keyed by the exact path string passed to
     * getRequestDispatcher.
     */
    private Map dispatchers;
    
    public MockHttpServletRequest(String urlStr)
    {
        this(urlStr, new MockServletContext());
    }
    
    protected MockHttpServletRequest(String urlStr, MockServletContext context) {
        URL url;
        try {
            url = new URL(urlStr);
        }
        catch (MalformedURLException e) {
            scheme = "http";
            localName = "localhost";
            localPort = 80;
            try {
                url = new URL(scheme, localName, urlStr);
            }
            catch (MalformedURLException e1) {
                throw new IllegalArgumentException("Cannot simulate url: " + e.getMessage());
            }
        }
        // The values set in the catch block are overwritten from the parsed URL. Any scheme other
        // than http or https is rejected.
        scheme = url.getProtocol().toLowerCase();
        if (!"http".equals(scheme) && !"https".equals(scheme))
            throw new IllegalArgumentException("URL must be HTTP or HTTPS.");
            
        queryString = url.getQuery();
        requestURI = url.getPath();
        
        locales.add(Locale.getDefault());
        localName = url.getHost();
        localPort = url.getPort();
        // A URL with no explicit port reports -1, so the protocol default is used: 80 for http,
        // 443 for https.
        if (localPort < 0)
            localPort = url.getDefaultPort();
        
        serverName = localName;
        serverPort = localPort;
        requestURL = new StringBuffer(urlStr.length());
        requestURL.append(scheme).append("://").append(localName).append(':').append(localPort).append(requestURI);
        
        // The context must be set before initServletPath, which reads its URL patterns.
        this.context = context;
        initServletPath();
        // No headers exist yet at construction, so query decoding here always falls back to UTF-8.
        initParams(queryString);
        method = GET;

        inputStream = new ServletInputStream() {
            @Override
            public int read() throws IOException {
                return -1;
            }
        };
    }

    /**
     * Each '&' token is URL-decoded as a whole before it is split at its first '='. So "a=x%3Dy"
     * gives key a and value "x=y", "a=" gives an empty value, and a token with no '=' is skipped.
     */
    private void initParams(String query) {
        if (query != null) {
            StringTokenizer st = new StringTokenizer(query, "&");
            while(st.hasMoreTokens()) {
                String token = st.nextToken();
                try {
                    String encoding = this.getCharacterEncoding();
                    if (encoding == null)
                        encoding = "UTF-8";
                    token = URLDecoder.decode(token, encoding);
                }
                catch (UnsupportedEncodingException x) {/* ignore */}
                int eq = token.indexOf('=');
                if (eq > -1) {
                    String key = token.substring(0, eq);
                    String val = token.substring(eq + 1);
                    params.add(key, val);
                }
            }
        }
    }
    
    /**
     * Matches this request's requestURI with the context's url patterns
     * and sets pathInfo and servletPath on success.
     */
    private void initServletPath() {
        // The first pattern that matches wins. Any remaining path elements, prefixed with '/',
        // become pathInfo. If no pattern matches, the whole URI becomes the servlet path and
        // pathInfo stays null.
        if (requestURI != null) {
            Path p = new Path(requestURI);
            String[] patterns = context.getURLPatterns();
            for (int i = 0; i < patterns.length; i++) {
                Path spath = p.match(patterns[i]);
                if (spath != null) {
                    servletPath = spath.toString();
                    if (spath.size() < p.size())
                        pathInfo = '/' + p.subPath(spath.size()).toString();
                    break;
                }
            }
            if (servletPath == null)
                servletPath = requestURI;
        }
    }
    
    /**
     * Set this request's PostData.  This does not verify that Content-type 
     * and Content-length are mutually sensible. <code>postData</code>
     * is converted to bytes for simulating an inputstream according the 
     * character encoding as indicated in the Content-type header. If
     * character encoding has not yet been set, then UTF-8, which getReader()
     * also falls back to, is used for the byte conversion.
     */
    public void setPostData(String contentType, String postData)
    {
        // The header must be set first so getCharacterEncoding can read its charset. For example,
        // "text/plain; charset=ISO-8859-1" encodes the data as ISO-8859-1.
        setHeader(CONTENT_TYPE, contentType);
        String encoding = getCharacterEncoding();
        final byte[] data;
        if (encoding == null)
            data = postData.getBytes(StandardCharsets.UTF_8);
        else {
            try {
                data = postData.getBytes(encoding);
            }
            catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException("Invalid charset name: " + encoding);
            }
        }
        // The length is a byte count, not a character count; "é" counts as 2 bytes in UTF-8.
        setHeader(CONTENT_LENGTH, String.valueOf(data.length));
        method = POST;
        this.inputStream = new ServletInputStream() {
            InputStream is = new ByteArrayInputStream(data);
            
            @Override
            public int read() throws IOException {
                return is.read();
            }
        };
    }
    
    /**
     * Set this request's PostData.  This does not verify that Content-type
     * and Content-length are mutually sensible.
     */
    public void setPostData(String contentType, final byte[] postData)
    {
        setHeader(CONTENT_TYPE, contentType);
        setHeader(CONTENT_LENGTH, String.valueOf(postData.length));
        method = POST;
        inputStream = new ServletInputStream() {
            
            InputStream is = new ByteArrayInputStream(postData);
            
            @Override
            public int read() throws IOException
            {
                return is.read();
            }
            
        };
    }
    
    public void setParameter(String paramName, String paramValue)
    {
        params.add(paramName, paramValue);
    }

    /**
     * A malformed Content-Type makes the ContentType constructor throw IllegalArgumentException
     * before anything is stored. Content-Type is stored with set, and all other headers with add.
     */
    public void setHeader(String header, String val)
    {
        header = header.toLowerCase();
        if (CONTENT_TYPE.equals(header)) {
            new ContentType(val); // to verify
            headers.set(header, val);
        }
        else {
            headers.add(header, val);
        }
    }

    /**
     * @see HttpServletRequest#isRequestedSessionIdFromCookie()()
     */
    public boolean isRequestedSessionIdFromCookie()
    {
        // The flag counts only while a session id is set; with no id the answer is false whatever
        // the flag holds.
        if (this.requestedSessionId != null)
            return requestedSessionIdFromCookie;
        return false;
    }

    /**
     * Returns whether the session id was obtained from the URL, which is
     * only possible when an id is set.
     * 
     * @see HttpServletRequest#isRequestedSessionIdFromURL()()
     */
    public boolean isRequestedSessionIdFromURL()
    {
        if (this.requestedSessionId != null)
            return requestedSessionIdFromURL;
        return false;
    }

    /**
     * Same as isRequestedSessionIdFromURL().
     * 
     * @see HttpServletRequest#isRequestedSessionIdFromUrl()()
     */
    public boolean isRequestedSessionIdFromUrl()
    {
        return isRequestedSessionIdFromURL();
    }
	
	/**
	 * Returns the isRequestedSessionIdValid.
	 * @return boolean
	 */
	public boolean isRequestedSessionIdValid()
	{
		return isRequestedSessionIdValid;
	}

	public String getAuthType()
	{
		return authType;
	}

	public String getContextPath()
	{
	    Path path = new Path(context.getContextBasePath());
	    return Path.ROOT.concat(path).toString();
	}

	public String getMethod()
	{
		return method;
	}

	public String getPathInfo()
	{
		return pathInfo;
	}

	public String getPathTranslated()
	{
		return getPathInfo();
	}

	public String getQueryString()
	{
		return queryString;
	}

	public String getRemoteUser()
	{
		return remoteUser;
	}

	public String getRequestURI()
	{
		return requestURI;
	}

	public String getRequestedSessionId()
	{
		return requestedSessionId;
	}

	public String getServletPath()
	{
		return servletPath;
	}

	/**
	 * A missing header gives -1, and a non-numeric value throws NumberFormatException.
	 * getContentLength therefore returns -1 until a Content-Length header is set.
	 */
	public int getIntHeader(String name)
	{
          String header = headers.getValue(name.toLowerCase());
	      if (header != null)
              return Integer.parseInt(header);
          return -1;
	}

	public long getDateHeader(String name)
	{
         // When none of the HTTP date formats can read the value, DateFormat.parse throws
         // ParseException, which is rethrown here as IllegalArgumentException.
         String header = headers.getValue(name.toLowerCase());
         if (header != null) {
             try {
                 Date date = HttpDateFormat.get().parse(header);
                 return date.getTime();
             }
             catch (ParseException e) {
                 throw new IllegalArgumentException("Failed to parse date: " + header);
             }
         }
         return -1L;
	}

	public boolean isUserInRole(String role)
	{
		return false;
	}

	public StringBuffer getRequestURL()
	{
		return requestURL;
	}

	public Principal getUserPrincipal()
	{
		return userPrincipal;
	}
    
    public Principal setUserPrincipal(Principal user)
    {
        userPrincipal = user;
        return user;
    }

	public Enumeration getHeaderNames()
	{
          return headers.getKeys();
	}

	public Cookie[] getCookies()
	{
		return cookies;
	}

	public HttpSession getSession()
	{
		return getSession(true);
	}

	public HttpSession getSession(boolean create)
	{
        // The session is created once and reused. getSession(false) returns null until a session
        // has been created or set.
        if (session == null && create) {
            session = new MockHttpSession(context);
        }
		return session;
	}

	public String getHeader(String name)
	{
		return headers.getValue(name.toLowerCase());
	}

	public Enumeration getHeaders(String name)
	{
		return headers.getValuesAsEnum(name.toLowerCase());
	}

	public int getContentLength()
	{
		return getIntHeader(CONTENT_LENGTH);
	}

	public int getLocalPort()
	{
		return localPort;
	}

	public int getRemotePort()
	{
		return remotePort;
	}

	/**
	 * A Host header overrides the stored port; "example:8080" gives 8080, while "example",
	 * "example:" or a non-numeric port give the scheme's default, 80 or 443.
	 */
	public int getServerPort()
	{
        String host = getHeader(HOST);
        if (host != null) {
            int p = host.lastIndexOf(':');
            int ret = isSecure() ? 443 : 80;
            if (p >= 0 && p != host.length() - 1) {
                try {
                    ret = Integer.parseInt(host.substring(p + 1));
                }
                catch (NumberFormatException x) {
                    // that's ok, return default
                }
            }
            return ret;
        }
		return serverPort;
	}

	public boolean isSecure()
	{
		return "https".equals(scheme);
	}

	/**
	 * Calling getReader after getInputStream is refused with IllegalStateException, as
	 * getInputStream refuses the opposite order.
	 */
	public BufferedReader getReader() throws IOException
	{
		if (calledGetInputStream)
			throw new IllegalStateException("getInputStream() is already called on this request.");
        calledGetReader = true;
        // With no charset parameter, UTF-8 is used. The reader wraps the same stream that
        // getInputStream hands out. An unknown charset name makes InputStreamReader throw
        // UnsupportedEncodingException.
        String characterEncoding = getCharacterEncoding();
        if (characterEncoding == null)
            characterEncoding = "UTF-8";
		return new BufferedReader(new InputStreamReader(inputStream, characterEncoding));
	}

	public String getCharacterEncoding()
	{
        // The header is parsed again on each call. The result is null when there is no
        // Content-Type header or it has no charset parameter.
        String contentType = getContentType();
        if (contentType != null)
            return new ContentType(contentType).getParameter(CHARSET);
		return null;
	}

	public String getContentType()
	{
		return headers.getValue(CONTENT_TYPE);
	}

	public String getLocalAddr()
	{
		return localAddress;
	}

	public String getLocalName()
	{
		return localName;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getRemoteAddr()
	{
		return remoteAddress;
	}

	public String getRemoteHost()
	{
		return remoteHost;
	}

	public String getScheme()
	{
		return scheme;
	}

	public String getServerName()
	{
        // A Host header overrides the stored name; "example:8080" gives "example". Without a Host
        // header, setServerName's value is returned.
        String host = getHeader(HOST);
        if (host != null) {
            int p = host.lastIndexOf(':');
            return (p < 0) ? host : host.substring(0, p);
        }
		return serverName;
	}

	public void removeAttribute(String name)
	{
		attributes.remove(name);
	}

	/**
	 * Sets the request character encoding and also affects CHARSET
	 * parameter of the <code>Content-type</code> header. If the
	 * specified character encoding is not recognized, an
	 * <code>UnsupportedEncodingException</code> is thrown and the
     * character encoding remains unchanged. Without a Content-type
     * header, "text/html" is used as the content type.
	 * 
	 * @param encoding
	 * @throws java.io.UnsupportedEncodingException
	 * @see ServletRequest#setCharacterEncoding(String)()
     * @see ServletRequest#getReader()
	 */
	public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException
	{
        "a".getBytes(encoding); // verify
        String contentTypeStr = getContentType();
        ContentType contentType = null;
        if (contentTypeStr != null)
            contentType = new ContentType(contentTypeStr);
        else
            contentType = new ContentType("text", "html");
        // Parameter names are lowercased, so an existing charset is replaced rather than
        // duplicated. For example, "text/plain" with UTF-8 becomes "text/plain; charset=UTF-8".
        contentType.setParameter(CHARSET, encoding);
        headers.set(CONTENT_TYPE, contentType.toString());
	}

	public Enumeration getAttributeNames()
	{
		return new CollectionEnumeration(attributes.keySet());
	}

	public Enumeration getLocales()
	{
		return new CollectionEnumeration(locales);
	}

	public Enumeration getParameterNames()
	{
		return params.getKeys();
	}

	public Locale getLocale()
	{
        // The constructor puts the default locale first. setLocales can replace the list with an
        // empty one, and then the default locale is returned again.
        if (locales.size() < 1)
            return Locale.getDefault();
		return (Locale) locales.get(0);
	}

	public Map getParameterMap()
	{
		return params.getMap();
	}

	/**
	 * attempts to return an inputstream simulated
	 * using <code>postdata</code> if it has been set.
     * Throws IllegalStateException if <code>getReader()</code>
     * has already been called on this request.
	 * 
	 * @return
     * @see ServletRequest#getInputStream()
     * @see ServletRequest#getReader()
	 */
	public ServletInputStream getInputStream() throws IOException
	{
		// Every call returns the same stream object, so bytes already read are not available
		// again.
		if (calledGetReader)
            throw new IllegalStateException("getReader() is already called on this request.");
        this.calledGetInputStream = true;
		return inputStream;
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public void setAttribute(String name, Object object)
	{
		attributes.put(name, object);
	}

	public String getParameter(String name)
	{
        return params.getValue(name);
	}

	public String getRealPath(String string)
	{
		return context.getRealPath(string);
	}

	public String[] getParameterValues(String name)
	{
		return params.getValues(name);
	}

	public RequestDispatcher getRequestDispatcher(String path)
	{
        RequestDispatcher dispatcher = null;
        if (path == null || path.length() <= 0)
            return null;
        Path requested = new Path(path);
        // A relative path is resolved against the servlet path. A non-null result is remembered
        // under the path string exactly as given, for getForwardedToURI and getIncludedURI.
        if (requested.isAbsolute())
            dispatcher = context.getRequestDispatcher(requested.toString());
        else
            dispatcher = context.getRequestDispatcher(
                new Path(getServletPath()).concat(requested).toString());
        if (dispatcher != null) {
            if (this.dispatchers == null)
                dispatchers = new HashMap();
            this.dispatchers.put(path, dispatcher);
        }
        return dispatcher;
	}

	/**
	 * @param requestedSessionId The requestedSessionId to set.
	 */
	public void setRequestedSessionId(String requestedSessionId)
	{
		this.requestedSessionId = requestedSessionId;
	}

	/**
	 * @param requestedSessionIdFromCookie
	 */
	public void setRequestedSessionIdFromCookie(boolean requestedSessionIdFromCookie)
	{
		this.requestedSessionIdFromCookie = requestedSessionIdFromCookie;
	}

	/**
	 * @param requestedSessionIdFromURL The requestedSessionIdFromURL to set.
	 */
	public void setRequestedSessionIdFromURL(boolean requestedSessionIdFromURL)
	{
		this.requestedSessionIdFromURL = requestedSessionIdFromURL;
	}

	/**
	 * @param requestedSessionIdValid The isRequestedSessionIdValid to set.
	 */
	public void setRequestedSessionIdValid(boolean requestedSessionIdValid)
	{
		this.isRequestedSessionIdValid = requestedSessionIdValid;
	}

	/**
	 * @param authType The authType to set.
	 */
	public void setAuthType(String authType)
	{
		this.authType = authType;
	}

	/**
	 * @param protocol The protocol to set.
	 */
	public void setProtocol(String protocol)
	{
        // The whole string must match, so "HTTP/1.0" and "HTTP/1.1" are accepted and "HTTP/2.0" is
        // rejected.
        matchesPattern(protocol, "HTTP/[0-1]\\.[0-9]");
		this.protocol = protocol;
	}

    private static void matchesPattern(String value, String pattern)
    {
        if (value.matches(pattern))
            return;
        throw new IllegalArgumentException("Expected argument to match [" + pattern + "] but found: " + value);
    }
	
    /**
     * Accepts only four dot-separated numbers from 0 to 255.
     */
    private static void checkInetAddress(String value) 
    {
        StringTokenizer st = new StringTokenizer(value, ".");
        if (st.countTokens() == 4) {
            while(st.hasMoreTokens()) {
                String bite = st.nextToken();
                try {
                    int b = Integer.parseInt(bite);
                    if (b < 0 || b > 255)
                        throw new IllegalArgumentException("Not an inet address: " + value);
                }
                catch (NumberFormatException x) {
                    throw new IllegalArgumentException("Not an inet address: " + value);
                }
            }
            return;
        }
        throw new IllegalArgumentException("Not an inet address: " + value);
    }
    
	/**
	 * @param localAddress The localAddress to set.
	 */
	public void setLocalAddr(String localAddress)
	{
        checkInetAddress(localAddress);
		this.localAddress = localAddress;
	}

	/**
	 * @param loc The loc to add.
	 */
	public void addLocale(Locale loc)
	{
        // we add as not to wipe default
        locales.add(loc);
	}

	/**
	 * @param locs The locs to set.
	 */
	public void setLocales(ArrayList locs)
	{
        // The assert takes effect only when assertions are enabled. The list is stored as given,
        // so later changes to it show up in getLocales.
        assert locs != null;
		this.locales = locs;
	}

	/**
	 * @param remoteAddress The remoteAddress to set.
	 */
	public void setRemoteAddr(String remoteAddress)
	{
        checkInetAddress(remoteAddress);
		this.remoteAddress = remoteAddress;
	}

	/**
	 * @param localPort The localPort to set.
	 */
	public void setLocalPort(int localPort)
	{
		this.localPort = localPort;
	}

	/**
	 * @param remotePort The remotePort to set.
	 */
	public void setRemotePort(int remotePort)
	{
		this.remotePort = remotePort;
	}

	/**
	 * @param serverPort The serverPort to set.
	 */
	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	/**
	 * @param localName The localName to set.
	 */
	public void setLocalName(String localName)
	{
		this.localName = localName;
	}

	/**
	 * @param remoteHost The remoteHost to set.
	 */
	public void setRemoteHost(String remoteHost)
	{
		this.remoteHost = remoteHost;
	}

	/**
	 * @param remoteUser The remoteUser to set.
	 */
	public void setRemoteUser(String remoteUser)
	{
		this.remoteUser = remoteUser;
	}

	/**
	 * @param serverName The serverName to set.
	 */
	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}

	/**
	 * @param cookies The cookies to set.
	 */
	public void setCookies(Cookie[] cookies)
	{
		this.cookies = cookies;
	}

    public String getForwardedToURI(String dispatcherPath) {
        return getRequestedDispatcher(dispatcherPath).getForwardedURI();
    }
    
    /**
     * This throws unless an earlier getRequestDispatcher call with the same path string returned a
     * dispatcher.
     */
    private MockRequestDispatcher getRequestedDispatcher(String dispatcherPath) {
        MockRequestDispatcher dispatcher = null;
        if (dispatchers != null)
            dispatcher = (MockRequestDispatcher) dispatchers.get(dispatcherPath);
        if (dispatcher == null)
            throw new IllegalStateException("No dispatcher for [" + dispatcherPath + "] is requested.");
        return dispatcher;
    }
    
    public String getIncludedURI(String dispatcherPath) {
        return getRequestedDispatcher(dispatcherPath).getIncludedURI();
    }
    
    @Override
    public String toString() {
        // Gives the request URL built by the constructor, which always includes the port.
        return requestURL.toString();
    }

    public void setSession(HttpSession session) {
        this.session = session;
    }
}
