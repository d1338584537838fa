/*
 * Exercises MockHttpServletRequest: URL parsing against a servlet mapping, query and POST data,
 * sessions, case-insensitive headers, address checks, requested-session flags and the default
 * HTTPS port. Several tests check that the reader and the input stream cannot both be taken from
 * one request.
 */
package org.lanvotro.mock.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpSession;

import org.junit.Test;

public class MockHttpServletRequestTest {

  @Test
  public void requestUnderAServletMappingCarriesPathQueryPostDataAndSession() throws Exception {
    MockServletContext context = new MockServletContext();
    context.setServletMapping("shop", "/shop");
    // The "/shop" mapping splits the path into servlet path "/shop" and path info "/cart/42"; the
    // repeated "item" parameter keeps both values in order, and "+" decodes to a space.
    MockHttpServletRequest request = context.createHttpServletRequest("http://localhost:8080/shop/cart/42?item=a+b&item=c");
    assertEquals("/shop", request.getServletPath());
    assertEquals("/cart/42", request.getPathInfo());
    assertEquals(8080, request.getServerPort());
    assertArrayEquals(new String[] {"a b", "c"}, request.getParameterValues("item"));

    // Setting POST data also switches the method to POST; the 9 characters take 11 bytes in UTF-8
    // because the two accented ones need 2 bytes each.
    request.setPostData("text/plain; charset=UTF-8", "gr\u00fc\u00df dich");
    assertEquals("POST", request.getMethod());
    assertEquals(11, request.getContentLength());
    assertEquals("gr\u00fc\u00df dich", request.getReader().readLine());
    // The reader was already taken above, so the input stream is refused.
    try {
      request.getInputStream();
      fail();
    } catch (IllegalStateException expected) {
    }

    HttpSession session = request.getSession();
    assertSame(context, session.getServletContext());
    // getSession(false) returns the session already created instead of null.
    assertSame(session, request.getSession(false));
    session.setAttribute("user", "ann");
    assertEquals("ann", session.getValue("user"));
  }

  @Test
  public void headersAreFoundWhateverTheCaseOfTheirName() {
    MockHttpServletRequest request = new MockHttpServletRequest("/index.html");
    request.setHeader("User-Agent", "tester");
    request.setHeader("X-Count", "3");
    // Header names match whatever their case, and a second set adds a value rather than replacing
    // it: getIntHeader reads the first, "3", and getHeaders returns both.
    request.setHeader("x-count", "4");
    request.setHeader("If-Modified-Since", "Sat, 10 Jun 2006 16:56:55 GMT");
    assertEquals("tester", request.getHeader("User-Agent"));
    assertEquals("tester", request.getHeader("USER-AGENT"));
    assertEquals(3, request.getIntHeader("X-Count"));
    assertEquals(Arrays.asList(new String[] {"3", "4"}), Collections.list(request.getHeaders("X-COUNT")));
    // The date header is parsed to milliseconds since the epoch.
    assertEquals(1149958615000L, request.getDateHeader("If-Modified-Since"));
    // A missing header gives -1 from getIntHeader, not an exception.
    assertEquals(-1, request.getIntHeader("X-Missing"));
  }

  @Test
  public void getReaderAfterGetInputStreamIsIllegalState() throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("/form");
    request.setPostData("text/plain", "a=1");
    request.getInputStream();
    try {
      request.getReader();
      fail();
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void addressesTakeFourNumbersFrom0To255() {
    MockHttpServletRequest request = new MockHttpServletRequest("/index.html");
    request.setRemoteAddr("192.168.0.10");
    request.setLocalAddr("255.0.0.1");
    assertEquals("192.168.0.10", request.getRemoteAddr());
    assertEquals("255.0.0.1", request.getLocalAddr());
    // Refused for a part above 255, only three parts, a negative part and non-numeric parts.
    String[] refused = {"256.0.0.1", "10.0.0", "10.0.0.-1", "a.b.c.d"};
    for (int i = 0; i < refused.length; i++) {
      try {
        request.setRemoteAddr(refused[i]);
        fail(refused[i]);
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void requestedSessionIdStateNeedsAnId() {
    MockHttpServletRequest request = new MockHttpServletRequest("/index.html");
    request.setRequestedSessionIdFromCookie(true);
    // Without a requested session ID the from-cookie flag stays false; it reads true only once an
    // ID is set.
    assertFalse(request.isRequestedSessionIdFromCookie());
    request.setRequestedSessionId("abc");
    request.setRequestedSessionIdValid(true);
    assertTrue(request.isRequestedSessionIdFromCookie());
    assertTrue(request.isRequestedSessionIdValid());
  }

  @Test
  public void httpsWithoutAPortUses443() {
    MockHttpServletRequest request = new MockHttpServletRequest("https://example.com/shop");
    // With no port in the URL, HTTPS defaults to 443, which is written into the request URL; a
    // Host header without a port keeps it.
    assertEquals(443, request.getServerPort());
    assertEquals("https://example.com:443/shop", request.getRequestURL().toString());
    request.setHeader("Host", "example.com");
    assertEquals(443, request.getServerPort());
  }
}
