/*
 * Keeps an ordered array of string values per string key in one shared HashMap. set replaces a
 * key's values with a single one and add appends. The readers return the first value, the stored
 * array itself, or enumerations over it.
 */
package org.lanvotro.mock.util;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * An internal hash used for recording values.
 */
public class MultiMap {
	HashMap map = new HashMap();

	public void set(String name, String values) {
		map.put(name, new String[] {values});
	}

	/**
	 * Appending copies into an array one longer, so {a,b} plus c becomes {a,b,c}; n adds to one
	 * key copy O(n²) elements in total.
	 */
	public void add(String name, String value) {
		String[] vals = (String[]) map.get(name);
		if (vals == null) {
			vals = new String[] {value};
		} else {
			int n = vals.length;
			String[] tmp = new String[n + 1];
			System.arraycopy(vals, 0, tmp, 0, n);
			vals = tmp;
			vals[n] = value;
		}
		map.put(name, vals);
	}

	public String getValue(String name) {
		String[] vals = (String[]) map.get(name);
		if (vals != null && vals.length > 0) {
			return vals[0];
		}
		return null;
	}
	
	/**
	 * Returns the stored array, not a copy, so writes into it change the map; an unknown key gives
	 * null.
	 */
	public String[] getValues(String name) {
		return (String[]) map.get(name);
	}
	
	public Enumeration getValuesAsEnum(String name) {
		String[] vals = getValues(name);
		if (vals != null) {
			return new CollectionEnumeration(Arrays.asList(vals));
		} else {
			return null;
		}
	}

	public Enumeration getKeys() {
		return new CollectionEnumeration(map.keySet());
	}

	public HashMap getMap() {
		return map;
	}

	public boolean containsValue(String key, String val) {
		if (!containsKey(key)) return false;
		String[] vals = getValues(key);
		if (vals != null) {
			for (int i = 0; i < vals.length; i++) {
				if (equals(val, vals[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Two nulls match, so containsValue(key, null) finds a null that was added.
	 */
	private boolean equals(String s1, String s2) {
		if(s1==s2) return true;
		if(s1==null) return false;
		return s1.equals(s2);
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

}
