/*
 * Maps each name to an array of string values. set replaces the array with a single value, add
 * copies the existing array into one that is one slot longer and appends, and getValue returns the
 * first element.
 */
package org.lanvotro.mock.servlet;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;

import org.lanvotro.mock.util.CollectionEnumeration;

class MultiMap {
  HashMap map = new HashMap();

  public void set(String name, String values) {
    map.put(name, new String[] { values });
  }

  public void add(String name, String value) {
    String[] vals = (String[]) map.get(name);
    if (vals == null) {
      vals = new String[] { value };
    } else {
      // For example, add("a", "x") then add("a", "y") stores ["x", "y"].
      int n = vals.length;
      String[] tmp = new String[n + 1];
      System.arraycopy(vals, 0, tmp, 0, n);
      vals = tmp;
      vals[n] = value;
    }
    map.put(name, vals);
  }

  /** return first value or null */
  public String getValue(String name) {
    String[] vals = (String[]) map.get(name);
    if (vals != null && vals.length > 0)
      return vals[0];
    else
      return null;
  }

  public String[] getValues(String name) {
    // Returns the stored array itself, so changing its elements changes the map; returns null for
    // an unknown name.
    return (String[]) map.get(name);
  }

  public Enumeration getValuesAsEnum(String name) {
    String[] vals = getValues(name);
    if (vals != null)
      return new CollectionEnumeration(Arrays.asList(vals));
    else
      return null;
  }

  public Enumeration getKeys() {
    return new CollectionEnumeration(map.keySet());
  }

  /** main map - maps to String[] values */
  public HashMap getMap() {
    // The live map is returned, so callers can change the entries.
    return map;
  }

  public boolean containsKey(String key) {
    return map.containsKey(key);
  }

}
