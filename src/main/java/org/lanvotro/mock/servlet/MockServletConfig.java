/*
 * Supplies a servlet's name, init parameters and context, all set by the test rather than read
 * from a deployment descriptor. The name starts as "Servlet", and init parameters live in a
 * Properties table. The public constructor creates its own context, while
 * MockServletContext.createServletConfig uses the protected one to share itself.
 */
package org.lanvotro.mock.servlet;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Mock implementation of the servlet config,
 * The main usage here is to make it a servlet
 * test case.
 *
 */
public class MockServletConfig implements ServletConfig {

  public static final String DEFAULT_SERVLET_NAME = "Servlet";
  /**
   * Protected so that subclasses can fill the parameters directly. Properties rejects null keys
   * and values with NullPointerException.
   */
  protected Properties initParameters = new Properties();
  private String servletName = DEFAULT_SERVLET_NAME;
  private MockServletContext context;

  public MockServletConfig() {
    context = new MockServletContext();
  }

  protected MockServletConfig(MockServletContext context) {
    this.context = context;
  }
  /**
   * @see javax.servlet.ServletConfig#getServletName()
   */
  public String getServletName() {
    return servletName;
  }

  /**
   * @see javax.servlet.ServletConfig#getServletContext()
   */
  public ServletContext getServletContext() {
    return context;
  }

  /**
   * @see javax.servlet.ServletConfig#getInitParameter(java.lang.String)
   */
  public String getInitParameter(String key) {
    // Returns null for a name that was never set.
    return initParameters.getProperty(key);
  }

  /**
   * @see javax.servlet.ServletConfig#getInitParameterNames()
   */
  public Enumeration getInitParameterNames() {
    return new org.lanvotro.mock.util.CollectionEnumeration(initParameters.keySet());
  }

  public void setInitParameter(String paramName, String paramValue) {
    initParameters.setProperty(paramName, paramValue);
  }

  public void setServletName(String servletName) {
    this.servletName = servletName;
  }

}
