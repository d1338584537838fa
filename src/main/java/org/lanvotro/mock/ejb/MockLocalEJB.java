/*
 * Sets up a mock bean with a local view. The base constructor calls the checks below, which
 * require the home to extend EJBLocalHome and the component interface to extend EJBLocalObject.
 * One local home proxy is built on first use and shared by the JNDI binding and by each context
 * this class creates.
 */
package org.lanvotro.mock.ejb;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.naming.NamingException;

import org.lanvotro.mock.naming.MockContext;

public class MockLocalEJB extends MockEJBBase {
	private EJBLocalHome homeObj;

	public MockLocalEJB(Class home, Class local, Class impl) {
		super(home, local, impl);
	}

	public EJBLocalHome getLocalHome() {
		if (homeObj == null)
			homeObj = (EJBLocalHome) HomeProxy.createHomeObject(this);
		return homeObj;
	}

	/**
	 * Runs from the MockEJBBase constructor before this subclass's own initialisers, so it may use
	 * only the fields the base class has already set.
	 */
	protected void checkHome() throws IllegalArgumentException {
		if (!EJBLocalHome.class.isAssignableFrom(homeInterface))
			throw new IllegalArgumentException(Messages.format(Messages.NOT_A_HOME_INTERFACE, new String[] {
					homeInterface.getName(), EJBLocalHome.class.getName()}));
	}

	protected void checkInterface() throws IllegalArgumentException {
		if (!EJBLocalObject.class.isAssignableFrom(remoteOrLocalInterface))
			throw new IllegalArgumentException(Messages.format(Messages.NOT_A_EJB_INTERFACE, new String[] {
					remoteOrLocalInterface.getName(), EJBLocalObject.class.getName()}));
	}

	/**
	 * Binds the name to the local home proxy, which is built here on first use.
	 */
	public void setEJBName(String jndiName) throws NamingException {
		MockContext.bindAll(jndiName, getLocalHome());
	}

	/**
	 * The context gets only the local home, so getEJBHome on it stays null.
	 */
	protected MockEntityContext createEntityContext() {
		MockEntityContext entityContext = new MockEntityContext();
		entityContext.setEJBLocalHome(getLocalHome());
		return entityContext;
	}

	protected MockSessionContext createSessionContext() {
		MockSessionContext sessionContext = new MockSessionContext();
		sessionContext.setEJBLocalHome(getLocalHome());
		return sessionContext;
	}

	/**
	 * Returning true makes EJBProxy cast each created bean object to EJBLocalObject and store it
	 * as the context's local object.
	 */
	protected boolean isLocal() {
		return true;
	}
}
