package org.lanvotro.mock.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * An Enumeration over the elements of a Collection, in the order of its iterator.
 */
public class CollectionEnumeration implements Enumeration {
	/**
	 * One instance can be shared because an empty list's iterator has no elements to use up.
	 */
	public static final CollectionEnumeration EMPTY = new CollectionEnumeration(Collections.EMPTY_LIST);

	private Iterator iterator;

	public CollectionEnumeration(Collection collection) {
		// The iterator is taken here, so changing the collection afterwards may make later calls
		// fail.
		iterator = collection.iterator();
	}

	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	public Object nextElement() {
		return iterator.next();
	}
}
