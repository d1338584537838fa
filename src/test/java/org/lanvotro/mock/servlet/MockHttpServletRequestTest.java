package org.lanvotro.mock.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.servlet.http.HttpSession;

import org.junit.Test;

public class MockHttpServletRequestTest {

  @Test
  public void requestUnderAServletMappingCarriesPathQueryPostDataAndSession() throws Exception {
    MockServletContext context = new MockServletContext();
    context.setServletMapping("shop", "/shop");
    MockHttpServletRequest request = context.createHttpServletRequest("http://localhost:8080/shop/cart/42?item=a+b&item=c");
    assertEquals("/shop", request.getServletPath());
    assertEquals("/cart/42", request.getPathInfo());
    assertEquals(8080, request.getServerPort());
    assertArrayEquals(new String[] {"a b", "c"}, request.getParameterValues("item"));

    request.setPostData("text/plain; charset=UTF-8", "gr\u00fc\u00df dich");
    assertEquals("POST", request.getMethod());
    assertEquals(11, request.getContentLength());
    assertEquals("gr\u00fc\u00df dich", request.getReader().readLine());
    try {
      request.getInputStream();
      fail();
    } catch (IllegalStateException expected) {
    }

    HttpSession session = request.getSession();
    assertSame(context, session.getServletContext());
    assertSame(session, request.getSession(false));
    session.setAttribute("user", "ann");
    assertEquals("ann", session.getValue("user"));
  }
}
