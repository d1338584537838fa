/*
 * Holds the message texts for exceptions thrown by the mock naming classes. Texts containing [{0}]
 * or [{1}] are passed to the inherited format together with the values to fill in.
 */
package org.lanvotro.mock.naming;

import org.lanvotro.mock.util.MessageUtil;

abstract class Messages extends MessageUtil
{
	public static final String JNDI_WRONG_NAME_TYPE =
		"Initial mapping must contain only String or javax.naming.Name keys.";
	/**
	 * {0} receives the name qualified by the context path, so name "x" in a context at "a/b" reads
	 * "a/b/x".
	 */
	public static final String JNDI_NAME_NOT_BOUND = "Name [{0}] is not bound";
	public static final String JNDI_NAME_ALREADY_BOUND = "Name [{0}] already bound";
	public static final String JNDI_EMPTY_NAME = "Name is empty";
	public static final String JNDI_ENUMERATION_CLOSED = "Enumeration is closed";
	public static final String JNDI_NO_MORE_ELEMENT = "No more elements in enumeration";
	public static final String JNDI_CANNOT_LIST_NON_CONTEXT =
		"Cannot list a non-context object";
	public static final String JNDI_NOT_A_CONTEXT =
		"[{0}] is not bound to a naming Context object";
	public static final String JNDI_INVALID_EMPTY_NAME =
		"Invalid name: name has empty component";
	public static final String JNDI_CONTEXT_CLOSED = "Context is closed";
	/**
	 * {0} is the full name string given to bindAll, and {1} is the new value's toString().
	 */
	public static final String CANNOT_REPLACE_CONTEXT =
		"Cannot replace context at [{0}] with [{1}].";
}
