/*
 * Stands in for the container's entity context: each getter returns what a test or the mock
 * factory stored through the matching setter, or null, false or an empty environment if nothing
 * was stored. MockEJB or MockLocalEJB builds it with its home already set. EJBProxy then stores
 * the created bean object in it before calling the bean's setEntityContext. Role checks use a map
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
import javax.ejb.EntityContext;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;

import org.lanvotro.mock.util.MultiMap;

/**
 * This is a mocked-out version of {@link javax.ejb.EntityContext}, the context
 * object that is kept by entity beans. This class is very limited.
 * 
 */
public class MockEntityContext implements EntityContext {
	private EJBLocalObject ejbLocalObject;
	private EJBObject ejbObject;
	private Object primaryKey;
	private Identity callerIdentity;
	private Principal callerPrincipal;
	private EJBHome ejbHome;
	private EJBLocalHome ejbLocalHome;
	private TimerService timerService;
	private UserTransaction userTransaction;
	private boolean rollBackOnly;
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.ejb.EntityContext#getEJBLocalObject()
	 */
	public EJBLocalObject getEJBLocalObject() throws IllegalStateException {
		return this.ejbLocalObject;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.ejb.EntityContext#getEJBObject()
	 */
	public EJBObject getEJBObject() throws IllegalStateException {
		return this.ejbObject;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.ejb.EntityContext#getPrimaryKey()
	 */
	public Object getPrimaryKey() throws IllegalStateException {
		return this.primaryKey;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.ejb.EJBContext#getCallerIdentity()
	 */
	public Identity getCallerIdentity() {
		return callerIdentity;
	}

	/*
	 * (non-Javadoc)
	 * 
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.ejb.EJBContext#getRollbackOnly()
	 */
	public boolean getRollbackOnly() throws IllegalStateException {
		return rollBackOnly;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.ejb.EJBContext#getTimerService()
	 */
	public TimerService getTimerService() throws IllegalStateException {
		return timerService;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#getUserTransaction()
	 */
	public UserTransaction getUserTransaction() throws IllegalStateException {
		return userTransaction;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.ejb.EJBContext#isCallerInRole(java.lang.String)
	 */
	public boolean isCallerInRole(String role) {
		// With no caller principal this returns false whatever roles were added. For example,
		// setRole(p, "admin") with p named "u1", then setCallerPrincipal(q) with q also named
		// "u1", makes this check the "u1" entry for "admin".
		Principal principal = getCallerPrincipal();
		if (principal != null)
			return roles.containsValue(principal.getName(), role);
		else
			return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.ejb.EJBContext#isCallerInRole(java.security.Identity)
	 */
	public boolean isCallerInRole(Identity identity) {
		// Identity-based checks do not consult the role map and return false for any identity.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.ejb.EJBContext#setRollbackOnly()
	 */
	public void setRollbackOnly() throws IllegalStateException {
		// Nothing here clears the flag, so once set it stays true for the life of this context.
		rollBackOnly = true;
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

	public void setCallerIdentity(Identity callerIdentity) {
		this.callerIdentity = callerIdentity;
	}

	public void setCallerPrincipal(Principal callerPrincipal) {
		this.callerPrincipal = callerPrincipal;
	}

	public void setRole(Principal principal, String role) {
		// The principal must not be null, because its name is read; only the name is kept.
		roles.add(principal.getName(), role);
	}

	public void setPrimaryKey(Object primaryKey) {
		this.primaryKey = primaryKey;
	}

	public void setTimerService(TimerService timerService) {
		this.timerService = timerService;
	}

	public void setUserTransaction(UserTransaction userTransaction) {
		this.userTransaction = userTransaction;
	}

	public void putEnvironment(String key, String value) {
		// Values are Strings, so getProperty on the returned environment finds them; a null key or
		// value makes the underlying Hashtable throw NullPointerException.
		environment.put(key, value);
	}
}
