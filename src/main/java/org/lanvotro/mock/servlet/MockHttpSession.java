/*
 * Keeps session attributes in a HashMap for the mock servlet requests that hand the session out.
 * The deprecated value methods delegate to the attribute methods, so both sets of names see the
 * same entries. The ID comes from the identity hash code, the last-access time never moves past
 * creation, and isNew is always true. Invalidating only clears the attributes.
 */
package org.lanvotro.mock.servlet;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import org.lanvotro.mock.util.CollectionEnumeration;

/**
 * Mock implementation of a http session, handed out by
 * MockHttpServletRequest.getSession(). Attributes are kept in a map;
 * the deprecated value methods work on the same attributes.
 */
public class MockHttpSession implements HttpSession {

  /**
   * Raw map keyed by attribute name; storing a null value keeps the name listed by
   * getAttributeNames instead of removing it.
   */
  private HashMap attributes = new HashMap();
  /**
   * Set once at construction and also returned by getLastAccessedTime.
   */
  private long creationTime = System.currentTimeMillis();
  /**
   * Starts at 0, is only stored and returned, and never expires the session.
   */
  private int maxInactiveInterval;
  private MockServletContext context;

  public MockHttpSession(MockServletContext context) {
    this.context = context;
  }

  public long getCreationTime() {
    return creationTime;
  }

  public String getId() {
    // Stable for this object's lifetime, but identity hash codes are not guaranteed unique across
    // sessions.
    return Integer.toHexString(System.identityHashCode(this));
  }

  public long getLastAccessedTime() {
    return creationTime;
  }

  public ServletContext getServletContext() {
    return context;
  }

  public void setMaxInactiveInterval(int interval) {
    maxInactiveInterval = interval;
  }

  public int getMaxInactiveInterval() {
    return maxInactiveInterval;
  }

  /** @deprecated */
  public HttpSessionContext getSessionContext() {
    return null;
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  /** @deprecated */
  public Object getValue(String name) {
    return getAttribute(name);
  }

  public Enumeration getAttributeNames() {
    // Wraps the live key set, so changing attributes while enumerating makes the HashMap iterator
    // throw ConcurrentModificationException.
    return new CollectionEnumeration(attributes.keySet());
  }

  /** @deprecated */
  public String[] getValueNames() {
    // Copies the names, so later changes do not show in the returned array.
    return (String[]) attributes.keySet().toArray(new String[attributes.size()]);
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

  /** @deprecated */
  public void putValue(String name, Object value) {
    setAttribute(name, value);
  }

  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  /** @deprecated */
  public void removeValue(String name) {
    removeAttribute(name);
  }

  public void invalidate() {
    // The session stays usable afterwards; no later call throws.
    attributes.clear();
  }

  public boolean isNew() {
    return true;
  }
}
