/*
 * Records in memory what a servlet does to an HTTP response: the status code, headers, cookies,
 * redirect target and body bytes. The writer and the output stream both write into the same byte
 * buffer, and once one of them is obtained the other getter throws. Calling sendError,
 * sendRedirect or flushBuffer, or flushing the writer or the stream, marks the response committed
 * and sets content-length to the bytes written so far. After that, sendError, sendRedirect,
 * getWriter, getOutputStream, reset and resetBuffer throw IllegalStateException. The charset
 * parameter of the content-type header decides how the writer, error messages, encodeURL and
 * outputContainsText turn text into bytes.
 */
package org.lanvotro.mock.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementation of HttpServletResponse, which keeps track of any
 * interaction by the servlet & filter with the response.
 * 
 */
public class MockHttpServletResponse implements HttpServletResponse {

  /**
   * Set only by commit() and never cleared, not even by reset().
   */
  private boolean committed;
  private int statusCode = SC_OK;
  /**
   * Holds every body byte from the writer, the output stream and sendError messages; tests read it
   * back through outputContainsText.
   */
  private ByteArrayOutputStream bos;
  private org.lanvotro.mock.util.MultiMap headers;
  /**
   * At most one of sos and pw is non-null, because each getter refuses when the other has been
   * created.
   */
  private ServletOutputStream sos;
  private PrintWriter pw;
  /**
   * The writer under pw. Flushing it moves text still held by its encoder into bos without
   * committing.
   */
  private PrintWriter writer;
  /**
   * Stays null unless sendRedirect ran.
   */
  private String redirectUrl;
  /**
   * Stored and returned only; it does not limit or flush the body buffer.
   */
  private int bufferSize;
  /**
   * Cookies are kept in the order they were added, with duplicates kept.
   */
  private ArrayList cookies;

  public MockHttpServletResponse() {
    bos = new ByteArrayOutputStream();
    headers = new org.lanvotro.mock.util.MultiMap();
    cookies = new ArrayList();    
    // Sets a default content type, so a charset is present until a caller replaces the content
    // type.
    setHeader("content-type", "text/html; charset=UTF-8");
  }

  public void sendError(int sc) throws IOException {
    // A second sendError on a committed response throws here, before the first status is
    // overwritten.
    checkCommit();
    statusCode = sc;
    commit();
  }

  public void setStatus(int sc) {
    // Unlike sendError, this does not check or change the commit state.
    statusCode = sc;
  }

  public void sendError(int sc, String msg) throws IOException {
    sendError(sc);
    if (msg != null) {
      String charset = getCharacterEncoding();
      // With no charset parameter, the message is encoded in the platform default charset.
      if (charset == null)
        bos.write(msg.getBytes());
      else
        bos.write(msg.getBytes(charset));
    }
  }

  /** @deprecated */
  public void setStatus(int sc, String msg) {
    // Codes of 400 and above go through sendError and commit; for example, setStatus(404, "x")
    // commits and writes "x". Lower codes only set the status and drop the message.
    if (sc >= 400) {
      try {
        sendError(sc, msg);
      } catch (IOException e) {
        // The deprecated signature cannot throw IOException, so it is rethrown unchecked.
        throw new RuntimeException(e.getMessage(), e);
      }
    } else {
      setStatus(sc);
    }
  }

  public void sendRedirect(String url) throws IOException {
    checkCommit();
    // SC_FOUND is 302.
    setStatus(SC_FOUND);
    redirectUrl = url;
    commit();
  }

  private void checkCommit() {
    if (committed)
      throw new IllegalStateException("Response is already sent.");
  }

  public boolean containsHeader(String header) {
    return headers.containsKey(header);
  }

  public void addIntHeader(String header, int val) {
    headers.add(header, String.valueOf(val));
  }

  public void setIntHeader(String header, int val) {
    headers.set(header, String.valueOf(val));
  }

  public void addDateHeader(String header, long datetime) {
    headers.add(header, HttpDateFormat.get().format(new Date(datetime)));
  }

  public void setDateHeader(String header, long datetime) {
    headers.set(header, HttpDateFormat.get().format(new Date(datetime)));
  }

  public void addCookie(Cookie cookie) {
    cookies.add(cookie);
  }

  /* (non-Javadoc)
   * @see javax.servlet.http.HttpServletResponse#encodeRedirectURL(java.lang.String)
   */
  public String encodeRedirectURL(String url) {
    // All four encode methods end in encodeURL, which form-encodes the whole string. For example,
    // "/a b" with UTF-8 becomes "%2Fa+b".
    return encodeUrl(url);
  }

  /* (non-Javadoc)
   * @see javax.servlet.http.HttpServletResponse#encodeRedirectUrl(java.lang.String)
   */
  public String encodeRedirectUrl(String url) {
    return encodeRedirectURL(url);
  }

  /* (non-Javadoc)
   * @see javax.servlet.http.HttpServletResponse#encodeURL(java.lang.String)
   */
  public String encodeURL(String url) {
    String charset = getCharacterEncoding();
    // A content type without a charset still encodes as UTF-8.
    if (charset == null) charset = "UTF-8";
    try {
      return URLEncoder.encode(url, charset);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("Unsupported encoding: " + charset);
    }
  }

  /* (non-Javadoc)
   * @see javax.servlet.http.HttpServletResponse#encodeUrl(java.lang.String)
   */
  public String encodeUrl(String url) {
    return encodeURL(url);
  }

  public void addHeader(String name, String value) {
    headers.add(name, value);
  }

  public void setHeader(String name, String value) {
    headers.set(name, value);
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public void flushBuffer() throws IOException {
    // Flushing pw pushes text through the inner writer into bos and commits. The commit below
    // still covers a response that has neither a writer nor a stream.
    if (pw != null)
      pw.flush();
    if (sos != null)
      sos.flush();
    commit();
  }

  public void reset() {
    // resetBuffer() checks the commit first, so a committed response throws and stays as it was.
    // Other headers and cookies are kept.
    resetBuffer();
    statusCode = SC_OK;
    setHeader("content-type", "text/html; charset=UTF-8");
  }

  public void resetBuffer() {
    checkCommit();
    // Characters still held by the encoder would otherwise reach bos after the reset and survive
    // it. Flushing writer, not pw, avoids committing.
    if (writer != null)
      writer.flush();
    bos.reset();
  }

  public boolean isCommitted() {
    return committed;
  }

  public void setBufferSize(int size) {
    bufferSize = size;
  }

  public void setContentLength(int contentLength) {
    // commit() later overwrites this with the actual byte count.
    setIntHeader("content-length", contentLength);
  }

  public PrintWriter getWriter() throws IOException {
    // Repeated calls are allowed. Each call builds a new writer pair over the same bos, and text
    // not yet flushed from an earlier writer stays in that writer.
    checkCommit();
    if (sos != null)
      throw new IllegalStateException("getOutputStream() is already called on this response.");
    Writer w;
    String charset = getCharacterEncoding();
    if (charset == null) {
      // Without a charset, the writer uses the platform default encoding.
      w = new OutputStreamWriter(bos);
    } else {
      w = new OutputStreamWriter(bos, charset);
    }
    writer = new PrintWriter(w);
    // pw writes through writer. Its flush therefore drains the encoder into bos first, so commit()
    // records the full size.
    pw = new PrintWriter(writer) {
      public void flush() {
        super.flush();
        commit();
      }
    };
    return pw;
  }

  public String getCharacterEncoding() {
    String contentType = getContentType();
    if (contentType != null) {
      // Null when the content type has no charset parameter.
      return new ContentType(contentType).getParameter("charset");
    }
    return null;
  }

  public String getContentType() {
    return headers.getValue("content-type");
  }

  public void setCharacterEncoding(String charset) {
    try {
      "a".getBytes(charset);
    } catch (UnsupportedEncodingException e) {
      // String.getBytes throws UnsupportedEncodingException for an unknown name, so a bad charset
      // is rejected before the header changes.
      throw new IllegalArgumentException("Unsupported encoding: " + charset);
    }

    String contentTypeStr = getContentType();
    ContentType contentType = null;
    if (contentTypeStr != null) {
      contentType = new ContentType(contentTypeStr);
    } else {
      // With no content type yet, the charset is attached to text/html.
      contentType = new ContentType("text", "html");
    }

    contentType.setParameter("charset", charset);
    headers.set("content-type", contentType.toString());
  }

  public void setContentType(String ctype) {
    // The parsed object is discarded. Any exception its constructor throws stops the call before
    // the header is replaced.
    new ContentType(ctype);
    headers.set("content-type", ctype);
  }

  public Locale getLocale() {
    String localeStr = headers.getValue("content-language");
    if (localeStr != null) {

      // The header is split on '-' into at most language, country and variant. For example,
      // "en-US" gives Locale("en", "US", "") and a fourth part is ignored.
      StringTokenizer st = new StringTokenizer(localeStr, "-");
      String[] tuple = {"", "", ""};
      int i = 0;
      while (st.hasMoreTokens() && i < tuple.length)
        tuple[i++] = st.nextToken();

      return new Locale(tuple[0], tuple[1], tuple[2]);
    } else {
      return Locale.getDefault();
    }
  }

  public void setLocale(Locale locale) {
    // For example, Locale "en_US" is stored as "en-US", which getLocale splits back into two
    // parts.
    headers.set("content-language", locale.toString().replace('_', '-'));
  }

  public ServletOutputStream getOutputStream() throws IOException {
    checkCommit();
    if (pw != null)
      throw new IllegalStateException("getWriter() is already called on this response.");
    sos = new ServletOutputStream() {
      public void write(int b) throws IOException {
        // Bytes go straight into bos without buffering, so flush has nothing to move and only
        // commits.
        bos.write(b);
      }

      public void flush() throws IOException {
        super.flush();
        commit();
      }

    };
    return sos;
  }

  public void commit() {
    committed = true;
    // The header reflects bos only at commit time, and later writes do not update it.
    setIntHeader("content-length", bos.size());
  }

  public Cookie[] getCookies() {
    return (Cookie[]) cookies.toArray(new Cookie[cookies.size()]);
  }

  public String getRedirectURL() {
    return redirectUrl;
  }

  public int getStatusCode() {
    return statusCode;
  }

  /**
   * Output of current content when it is declared as
   * a non-text format it will fail.  If charset is given
   * it will use that for converting the data. 
   */
  public boolean outputContainsText(String subString) {
    String contentTypeStr = getContentType();
    String encoding = null;
    if (contentTypeStr != null) {
      ContentType contentType = new ContentType(contentTypeStr);
      // Decoding bytes declared as a non-text type is refused.
      if (!"text".equals(contentType.getType()))
        throw new IllegalStateException("Content type is set to a non-text type: " + contentTypeStr);
      encoding = contentType.getParameter("charset");
    }
    // Pending text in the encoder is made visible without committing, which flushing pw would do.
    if (writer != null)
      writer.flush();
    String content;
    try {
      if (encoding != null)
        content = bos.toString(encoding);
      else
        content = bos.toString();
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("Cannot read output with unsupported encoding: " + encoding);
    }
    return content.indexOf(subString) >= 0;
  }

}
