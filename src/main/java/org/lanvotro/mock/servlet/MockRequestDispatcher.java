package org.lanvotro.mock.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Mocking implementation of servlet request dispatcher.
 * 
 */
public class MockRequestDispatcher implements RequestDispatcher {
  private String resource;
  private boolean forwarded;
  private boolean included;

  /**
   * Package-private; instances come from MockServletContext.getRequestDispatcher().
   */
  MockRequestDispatcher(String resource) {
    this.resource = resource;
  }

  /**
   * Only records the call; request and response are left untouched. The flags are never cleared,
   * so after both calls both URIs are returned.
   */
  public void forward(ServletRequest request, ServletResponse response)
    throws ServletException, IOException {
    forwarded = true;
  }

  public void include(ServletRequest request, ServletResponse response)
    throws ServletException, IOException {
    included = true;
  }

  public String toString() {
    return resource;
  }

  /** @return resource when it has been forwarded, otherwise null */
  public String getForwardedURI() {
    return forwarded ? resource : null;
  }

  /** @return resource when it has been included, otherwise null */
  public String getIncludedURI() {
    return included ? resource : null;
  }
}
