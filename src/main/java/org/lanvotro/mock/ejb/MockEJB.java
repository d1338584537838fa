/*
 * Sets up a mock bean with a remote view. The base constructor calls the checks below, which
 * require the home to extend EJBHome and the component interface to extend EJBObject. One home
 * proxy is built on first use and shared by the JNDI binding and by each context this class
 * creates. Because isLocal returns false, EJBProxy stores each created bean object in the context
 * as an EJBObject.
 */
package org.lanvotro.mock.ejb;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.NamingException;

import org.lanvotro.mock.naming.MockContext;

public class MockEJB extends MockEJBBase {
	private EJBHome homeObj;

	public MockEJB(Class home, Class remoteOrLocal, Class impl) {
		super(home, remoteOrLocal, impl);
	}

	public EJBHome getHome() {
		if (homeObj == null)
			homeObj = (EJBHome) HomeProxy.createHomeObject(this);
		return homeObj;
	}

	/**
	 * Runs from the MockEJBBase constructor before this subclass's own initialisers, so it may use
	 * only the fields the base class has already set.
	 */
	protected void checkHome() throws IllegalArgumentException {
		if (!EJBHome.class.isAssignableFrom(homeInterface)) {
			throw new IllegalArgumentException(Messages.format(Messages.NOT_A_HOME_INTERFACE, new String[]{homeInterface.getName(), EJBHome.class.getName()}));
		}
	}

	protected void checkInterface() throws IllegalArgumentException {
		if (!EJBObject.class.isAssignableFrom(remoteOrLocalInterface)) {
			throw new IllegalArgumentException(Messages.format(Messages.NOT_A_EJB_INTERFACE, new String[]{remoteOrLocalInterface.getName(), EJBObject.class.getName()}));
		}
	}

	/**
	 * Binds the name to the home proxy, which is built here if it does not exist yet.
	 */
	public void setEJBName(String jndiName) throws NamingException {
		MockContext.bindAll(jndiName, getHome());
	}

	protected MockEntityContext createEntityContext() {
		MockEntityContext entityContext = new MockEntityContext();
		entityContext.setEJBHome(getHome());
		return entityContext;
	}

	protected MockSessionContext createSessionContext() {
		MockSessionContext sessionContext = new MockSessionContext();
		sessionContext.setEJBHome(getHome());
		return sessionContext;
	}

	protected boolean isLocal() {
		return false;
	}

}
