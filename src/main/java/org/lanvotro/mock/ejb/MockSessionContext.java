/*
 * Stands in for the container's session context: each getter returns what a test or the mock
 * factory stored through the matching setter, or null, false or an empty environment if nothing
 * was stored. MockEJB or MockLocalEJB builds it with its home already set. EJBProxy then stores
 * the created bean object in it before calling the bean's setSessionContext. Role checks use a map
 * from principal name to role names that setRole fills.
 */
package org.lanvotro.mock.ejb;

import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

import org.lanvotro.mock.util.MultiMap;

/**
 * This is a mocked-out version of {@link javax.ejb.SessionContext}, the context
 * object that is kept by session beans. This class is very limited.
 * 
 */
public class MockSessionContext implements SessionContext {
	private EJBLocalObject ejbLocalObject;
	private EJBObject ejbObject;
	private MessageContext messageContext;
	private Identity callerId;
	private Principal callerPrincipal;
	private EJBHome ejbHome;
	private EJBLocalHome ejbLocalHome;
	/**
	 * Backs both getTimerService and getTimeService, and setTimeService is the only way to set it.
	 */
	private TimerService timeService;
	private UserTransaction userTransaction;
	private boolean rollbackOnly;
	/**
	 * Starts empty, and getEnvironment returns this same object, so entries added through
	 * putEnvironment and changes made by the bean are seen by both.
	 */
	private Properties environment = new Properties();
	/**
	 * Keys are principal names, not Principal objects, so roles added for one principal apply to
	 * any principal with the same name.
	 */
	private MultiMap roles = new MultiMap();

	/* (non-Javadoc)
	 * @see javax.ejb.SessionContext#getEJBLocalObject()
	 */
	public EJBLocalObject getEJBLocalObject() throws IllegalStateException {
		return ejbLocalObject;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.SessionContext#getEJBObject()
	 */
	public EJBObject getEJBObject() throws IllegalStateException {
		return ejbObject;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.SessionContext#getMessageContext()
	 */
	public MessageContext getMessageContext() throws IllegalStateException {
		// Stays null unless a test calls setMessageContext.
		return messageContext;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#getCallerIdentity()
	 */
	public Identity getCallerIdentity() {
		return callerId;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#getCallerPrincipal()
	 */
	public Principal getCallerPrincipal() {
		return callerPrincipal;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#getEJBHome()
	 */
	public EJBHome getEJBHome() {
		return ejbHome;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#getEJBLocalHome()
	 */
	public EJBLocalHome getEJBLocalHome() {
		return ejbLocalHome;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#getEnvironment()
	 */
	public Properties getEnvironment() {
		return environment;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#getRollbackOnly()
	 */
	public boolean getRollbackOnly() throws IllegalStateException {
		return rollbackOnly;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#getTimerService()
	 */
	public TimerService getTimerService() throws IllegalStateException {
		return timeService;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#getUserTransaction()
	 */
	public UserTransaction getUserTransaction() throws IllegalStateException {
		return userTransaction;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#isCallerInRole(java.lang.String)
	 */
	public boolean isCallerInRole(String roleName) {
		// With no caller principal this returns false whatever roles were added. For example,
		// setRole(p, "admin") with p named "u1", then setCallerPrincipal(q) with q also named
		// "u1", makes this check the "u1" entry for "admin".
		Principal principal = getCallerPrincipal();
		if (principal != null) {
			return roles.containsValue(principal.getName(), roleName);
		} else
			return false;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#isCallerInRole(java.security.Identity)
	 */
	public boolean isCallerInRole(Identity identity) {
		// Identity-based checks do not consult the role map and return false for any identity.
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#setRollbackOnly()
	 */
	public void setRollbackOnly() throws IllegalStateException {
		// Nothing here clears the flag, so once set it stays true for the life of this context.
		rollbackOnly = true;
	}

	public void setEJBHome(EJBHome ejbHome) {
		this.ejbHome = ejbHome;
	}

	public void setEJBLocalHome(EJBLocalHome ejbLocalHome) {
		this.ejbLocalHome = ejbLocalHome;
	}

	public void setEJBLocalObject(EJBLocalObject ejbLocalObject) {
		// EJBProxy calls this or setEJBObject on each create. MockEJBBase caches one context per
		// bean description, so the latest created bean object replaces the one that earlier beans
		// see.
		this.ejbLocalObject = ejbLocalObject;
	}

	public void setEJBObject(EJBObject ejbObject) {
		this.ejbObject = ejbObject;
	}

	public void setCallerIdentity(Identity callerId) {
		this.callerId = callerId;
	}

	public void setCallerPrincipal(Principal callerPrincipal) {
		this.callerPrincipal = callerPrincipal;
	}

	/**
	 * Returns the same field as getTimerService.
	 */
	public TimerService getTimeService() {
		return timeService;
	}

	public void setTimeService(TimerService timeService) {
		this.timeService = timeService;
	}

	/**
	 * Any object is accepted, but getProperty on the environment returns null for values that are
	 * not Strings, so a bean must read those with get; a null name or value makes the underlying
	 * Hashtable throw NullPointerException.
	 */
	public void putEnvironment(String name, Object o) {
		environment.put(name, o);
	}

	public void setMessageContext(MessageContext messageContext) {
		this.messageContext = messageContext;
	}

	public void setUserTransaction(UserTransaction userTransaction) {
		this.userTransaction = userTransaction;
	}

	public void setRole(Principal user, String roleName) {
		// The user must not be null, because its name is read; only the name is kept.
		roles.add(user.getName(), roleName);
	}
}
