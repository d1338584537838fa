/*
 * Exercises MockHttpServletResponse: how writer output becomes visible and when the response
 * commits, resetting it, parsing the content type, and the effects of redirects and errors. Once
 * committed, a response refuses redirects, errors and reset, and keeps its status and headers.
 */
package org.lanvotro.mock.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class MockHttpServletResponseTest {

  @Test
  public void writerOutputIsFoundOnceFlushedAndCommits() throws Exception {
    MockHttpServletResponse response = new MockServletContext().createHttpServletResponse();
    PrintWriter out = response.getWriter();
    out.print("<p>Hello</p>");
    // Unflushed writer text is already searchable, but the response only commits when the writer
    // is flushed.
    assertTrue(response.outputContainsText("Hello"));
    assertFalse(response.isCommitted());
    out.flush();
    assertTrue(response.isCommitted());
    assertTrue(response.outputContainsText("Hello"));
    assertFalse(response.outputContainsText("Bye"));
    try {
      // Redirecting after the commit throws IllegalStateException.
      response.sendRedirect("/elsewhere");
      fail();
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void resetBufferDropsWriterTextNotYetFlushed() throws Exception {
    MockHttpServletResponse response = new MockHttpServletResponse();
    PrintWriter out = response.getWriter();
    out.print("half a page");
    // resetBuffer drops text not yet flushed; the same writer can still be used afterwards.
    response.resetBuffer();
    out.print("error page");
    out.flush();
    assertFalse(response.outputContainsText("half a page"));
    assertTrue(response.outputContainsText("error page"));
  }

  @Test
  public void contentTypeWithAPlusInTheSubtypeIsAccepted() {
    MockHttpServletResponse response = new MockHttpServletResponse();
    // The charset is taken from the parameter even though the subtype contains a plus.
    response.setContentType("application/atom+xml; charset=ISO-8859-1");
    assertEquals("ISO-8859-1", response.getCharacterEncoding());
  }

  @Test
  public void sendRedirectAndSendErrorCommit() throws Exception {
    MockHttpServletResponse redirected = new MockHttpServletResponse();
    redirected.sendRedirect("/login");
    // sendRedirect sets status 302, records the URL and commits.
    assertEquals(HttpServletResponse.SC_FOUND, redirected.getStatusCode());
    assertEquals("/login", redirected.getRedirectURL());
    assertTrue(redirected.isCommitted());
    try {
      // The redirect committed the response, so sendError is refused.
      redirected.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      fail();
    } catch (IllegalStateException expected) {
    }

    MockHttpServletResponse error = new MockHttpServletResponse();
    error.sendError(HttpServletResponse.SC_NOT_FOUND, "No such page");
    assertEquals(HttpServletResponse.SC_NOT_FOUND, error.getStatusCode());
    assertTrue(error.isCommitted());
    assertTrue(error.outputContainsText("No such page"));
    // With a non-text content type, searching the output for text throws instead of returning
    // false.
    error.setContentType("image/png");
    try {
      error.outputContainsText("No such page");
      fail();
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void resetOfACommittedResponseThrowsAndKeepsIt() throws Exception {
    MockHttpServletResponse response = new MockHttpServletResponse();
    response.setContentType("text/plain");
    response.sendError(HttpServletResponse.SC_NOT_FOUND);
    try {
      // Reset of a committed response throws and changes nothing: status and content type survive.
      response.reset();
      fail();
    } catch (IllegalStateException expected) {
    }
    assertEquals(HttpServletResponse.SC_NOT_FOUND, response.getStatusCode());
    assertEquals("text/plain", response.getContentType());
  }
}
