package org.lanvotro.mock.servlet;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Mock implementation of a servlet context for use with 
 * a servlet test case.
 * 
 */
public class MockServletContext implements ServletContext {

  private Properties servletMapping;
  private Properties rcContents;
  private Properties initParams;
  private Properties mimeMap;
  private HashMap attributes;
  private File contextBasePath;
  private String servletContextName;

  public MockServletContext() {
    servletMapping = new Properties();
    rcContents = new Properties();
    initParams = new Properties();
    mimeMap = new Properties();
    attributes = new HashMap();
    // Resources resolve against the process working directory unless setContextBasePath() changes
    // it.
    contextBasePath = new File(".");

    {
      // There is no "*" entry, so getMimeType() returns null for unknown extensions until
      // setMimeMapping("*", ...) supplies a fallback.
      mimeMap.setProperty("html", "text/html");
      mimeMap.setProperty("htm", "text/html");
      mimeMap.setProperty("gif", "image/gif");
      mimeMap.setProperty("jpeg", "image/jpeg");
      mimeMap.setProperty("jpg", "image/jpeg");
      mimeMap.setProperty("pdf", "application/pdf");
      mimeMap.setProperty("zip", "application/zip");
      mimeMap.setProperty("class", "application/x-java-vm");
      mimeMap.setProperty("jar", "application/x-java-archive");
      mimeMap.setProperty("ser", "application/x-java-serialized-object");
      mimeMap.setProperty("exe", "application/octet-stream");
      mimeMap.setProperty("txt", "text/plain");
      mimeMap.setProperty("java", "text/plain");
      // Java Web Start
      mimeMap.setProperty("jnlp", "application/x-java-jnlp-file");
    }

  }

  /**@see ServletContext#getMajorVersion()*/
  public int getMajorVersion() {
    // Reports Servlet API 2.4 to code under test.
    return 2;
  }

  /**@see ServletContext#getMinorVersion()*/
  public int getMinorVersion() {
    return 4;
  }

  /**@see ServletContext#getServerInfo()*/
  public String getServerInfo() {
    return "Lanvotro Servlet-API Mock Objects/" + "0.1";
  }

  /**@see ServletContext#getServletContextName()*/
  public String getServletContextName() {
    return this.servletContextName;
  }

  /**@see ServletContext#log(String)*/
  public void log(String message) {
    // Do Nothing
  }

  /**@see ServletContext#removeAttribute(String)*/
  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  /**@see ServletContext#getAttributeNames()*/
  public Enumeration getAttributeNames() {
    return new org.lanvotro.mock.util.CollectionEnumeration(attributes.keySet());
  }

  /**@see ServletContext#getInitParameterNames()*/
  public Enumeration getInitParameterNames() {
    return new org.lanvotro.mock.util.CollectionEnumeration(initParams.keySet());
  }

  /** @deprecated */
  public Enumeration getServletNames() {
    return org.lanvotro.mock.util.CollectionEnumeration.EMPTY;
  }

  /** @deprecated */
  public Enumeration getServlets() {
    return org.lanvotro.mock.util.CollectionEnumeration.EMPTY;
  }

  /**@see ServletContext#getResourceAsStream(String)*/
  public InputStream getResourceAsStream(String path) {
    // Content set with setResourceContent() takes precedence over files and is turned into bytes
    // with the platform default charset.
    String rc = rcContents.getProperty(path);
    if (rc != null) {
      return new ByteArrayInputStream(rc.getBytes());
    } else {
      File realfile = new File(getRealPath(path));
      // A missing file, or one that cannot be opened such as a directory, yields null rather than
      // an exception.
      if (realfile.exists()) {
        try {
          return new BufferedInputStream(new FileInputStream(realfile));
        } catch (FileNotFoundException e) {
          return null;
        }
      } else {
        return null;
      }
    }
  }

  /**@see ServletContext#getAttribute(String)*/
  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  /**@see ServletContext#setAttribute(String, Object)*/
  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

  /**@see ServletContext#log(Exception, String)*/
  public void log(Exception exception, String message) {
    // Do Nothing
  }

  /**@see ServletContext#getInitParameter(String)*/
  public String getInitParameter(String name) {
    return initParams.getProperty(name);
  }

  /**@see ServletContext#getMimeType(String)*/
  public String getMimeType(String file) {
    if (file == null || file.length() == 0)
      return null;

    String type = null;
    // Scans right to left from the second-to-last character, so a trailing dot is ignored. Each
    // candidate is everything after a dot, lowercased: "Report.PDF" gives "application/pdf", while
    // "a.html.bak" gives null because neither "bak" nor "html.bak" is mapped. Keys given to
    // setMimeMapping() must be lowercase to match.
    for (int i = file.length() - 2; type == null && i >= 0; i--) {
      if (file.charAt(i) == '.') {
        String ext = file.substring(i + 1).toLowerCase();
        type = mimeMap.getProperty(ext);
      }
    }

    if (type == null)
      type = mimeMap.getProperty("*");
    return type;
  }

  /**@see ServletContext#getRealPath(String)*/
  public String getRealPath(String path) {
    return getRelativePath(path).getPath();
  }

  /**
   * The argument is joined to the base and canonicalised. Its leading '/' does not escape the
   * base, because concat keeps the base's absolute flag. With base "." the path "/WEB-INF/web.xml"
   * resolves to WEB-INF/web.xml under the working directory.
   */
  private File getRelativePath(String path) {
    Path relPath = new Path(getContextBasePath());
    return getCanonicalFile(relPath.concat(path).toString());
  }

  /**@see ServletContext#log(String, Throwable)*/
  public void log(String message, Throwable throwable) {
    // Do Nothing
  }

  /**@see ServletContext#getResource(String)*/
  public URL getResource(String path) throws MalformedURLException {
    return getRelativePath(path).toURL();
  }

  /**@see ServletContext#getResourcePaths(String)*/
  public Set getResourcePaths(String path) {
    // Directory entries get a trailing '/', and every entry is prefixed with the argument as
    // given. A non-directory or an empty directory yields null, not an empty set. A null path is
    // rejected by Path with IllegalArgumentException.
    File dir = getRelativePath(path);
    HashSet ret = new HashSet();
    if (dir.isDirectory()) {
      String[] ls = dir.list();
      if (ls != null) {
        if (!path.endsWith("/"))
          path += '/';
        for (int i = 0; i < ls.length; i++) {
          String f = ls[i];
          if (new File(dir, f).isDirectory())
            ret.add(path + f + '/');
          else
            ret.add(path + f);
        }
      }
    }
    return ret.size() == 0 ? null : ret;
  }

  /**@see ServletContext#getNamedDispatcher(String)*/
  public RequestDispatcher getNamedDispatcher(String name) {
    // Since there are no servlets in the context, then there are no
    // named dispatchers
    return null;
  }

  /**@see ServletContext#getRequestDispatcher(String)*/
  public RequestDispatcher getRequestDispatcher(String path) {
    // Each call returns a new dispatcher, and the forwarded and included flags live only on that
    // instance.
    return new MockRequestDispatcher(path);
  }

  /** @deprecated */
  public Servlet getServlet(String name) throws ServletException {
    return null;
  }

  /**@see ServletContext#getContext(String)*/
  public ServletContext getContext(String uripath) {
    return null;
  }

  /**
   * Access the URL pattern mapping for the given servlet.
   * 
   * @param servletName
   *          mapped to a filter or servlet
   */
  public String getURLPattern(String servletName) {
    return servletMapping.getProperty(servletName);
  }

  /**
   * Access all the URL patterns mapped to servlets and filters
   * 
   * @return all url patterns in the web app
   */
  public String[] getURLPatterns() {
    // Order follows Properties hashing, not the order of setServletMapping() calls.
    Collection patterns = servletMapping.values();
    return (String[]) patterns.toArray(new String[patterns.size()]);
  }

  // Mock Specific methods
  /**
   * Mock specific methods for tying a servlet to a certain url pattern.
   * Servlet is in context terminology can be a filter or servlet.  For
   * this mocklet it is used for modeling url mapping.
   * 
   * @param servletName is the logical name of the filter or servlet in the web app
   * @param urlPattern is similar to url mapping in real world, should start with a
   *        "/" character
   */
  public void setServletMapping(String servletName, String urlPattern) {
    servletMapping.setProperty(servletName, urlPattern);
  }

  /**
   * Mock specific methods for associating text content with a resource or path.
   * 
   * @param resourcePath is used to key the text content for a resource
   * @param textContent is the String representation of the content.
   */
  public void setResourceContent(String resourcePath, String textContent) {
    rcContents.setProperty(resourcePath, textContent);
  }

  /**
   * Mock specific methods for setting global pair of name/value that is accessible
   * via getInitParameter call.
   */
  public void setInitParameter(String pname, String pval) {
    initParams.setProperty(pname, pval);
  }

  /** 
   * Mock specific method for associating a file extension to a MIME type.
   * For example I would set 'html' to 'text/html' as a mapping.
   */
  public void setMimeMapping(String ext, String mimeType) {
    mimeMap.setProperty(ext, mimeType);
  }

  /**
   * Mock specific method for setting the context base path, defaults to ".".  This
   * is used to figure out where resources are relative to the real file system.
   */
  public void setContextBasePath(String dirname) {
    contextBasePath = new File(dirname);
  }

  private File getCanonicalFile(String path) {
    File file = new File(path);
    try {
      return file.getCanonicalFile();
    } catch (IOException x) {
      // If canonicalisation fails, the absolute but non-canonical path is used, with symbolic
      // links unresolved.
      return file.getAbsoluteFile();
    }
  }

  /**
   * Mock specific factory method for creating a servlet config from
   * a servlet context.
   */
  public MockServletConfig createServletConfig() {
    // The config returns this context from getServletContext(), so attributes and parameters set
    // here are shared.
    return new MockServletConfig(this);
  }

  /**
   * Mock specific factory method for creating a HttpServletRequest
   * works like a HttpServletRequest.
   */
  public MockHttpServletRequest createHttpServletRequest(String url) {
    return new MockHttpServletRequest(url, this);
  }

  /**
   * Mock specific factory method for creating a HttpServletResponse
   * works like a HttpServletResponse.
   */
  public MockHttpServletResponse createHttpServletResponse() {
    // The response is not tied to this context.
    return new MockHttpServletResponse();
  }

  /** 
   * Mock specific method that is accesses the basepath for the web app, uses the "."
   * directory as a basepath
   */
  protected String getContextBasePath() {
    if (contextBasePath == null) {
      contextBasePath = new File(".");
    }
    return contextBasePath.getPath();
  }

  /** Set the servlet context name */
  public void setServletContextName(String contextName) {
    this.servletContextName = contextName;
  }

}
