/*
 * Holds the message templates that the mock EJB classes pass to format when a bean, home or
 * interface class is rejected, or a bean method cannot be found or invoked; each {0}, {1}, {2}
 * marks an argument that the caller supplies, in that order.
 */
package org.lanvotro.mock.ejb;

import org.lanvotro.mock.util.MessageUtil;

abstract class Messages extends MessageUtil {
	final static String NEEDS_PUBLIC_CONS = "{0} must have a public no-arg constructor. Nested exception: {1}.";
	final static String NOT_AN_EJB = "Bean class [{0}] must implement javax.ejb.SessionBean or javax.ejb.EntityBean.";
	final static String NOT_A_HOME_INTERFACE = "Home interface [{0}] must implement {1}.";
	final static String NOT_A_EJB_INTERFACE = "Interface [{0}] must implement {1}.";
	final static String CANNOT_FIND_REQUIRED_METHOD = "Cannot find required method [{0}] in {1}";
	final static String NOT_A_SESSION_BEAN = "{0} is not a javax.ejb.SessionBean.";
	public final static String NOT_AN_ENTITY_BEAN = "{0} is not a javax.ejb.EntityBean.";
	final static String FAILED_TO_INVOKE = "Failed to invoke {0} on {1} : {2}";
	final static String ABSTRACT_SESS_BEAN = "Session bean {0} cannot be abstract.";

}
