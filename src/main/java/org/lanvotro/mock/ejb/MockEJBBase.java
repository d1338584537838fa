package org.lanvotro.mock.ejb;

import java.lang.reflect.Modifier;

import javax.ejb.EnterpriseBean;
import javax.ejb.EntityBean;
import javax.ejb.SessionBean;
import javax.naming.NamingException;

import org.lanvotro.mock.util.StubClassLoader;

/**
 * Sets up the EJB testing environment for a session or entity bean.
 * 
 */
public abstract class MockEJBBase {
	protected final Class homeInterface;
	protected final Class remoteOrLocalInterface;
	protected final Class beanImpl;
	protected final boolean isImplAbstract;
	private final boolean isSessionBean;
	private final boolean isEntityBean;
	private MockSessionContext sessionContext;
	private MockEntityContext entityContext;

	protected abstract void checkHome() throws IllegalArgumentException;

	protected abstract void checkInterface() throws IllegalArgumentException;

	protected abstract MockSessionContext createSessionContext();

	protected abstract MockEntityContext createEntityContext();

	protected abstract boolean isLocal();

	public abstract void setEJBName(String jndiName) throws NamingException;

	/**
	 * Create a new mocked-out EJB environment. This class is abstract and
	 * cannot be instantiated.
	 * 
	 * @param home
	 * @param remoteOrLocal
	 * @param impl
	 */
	protected MockEJBBase(Class home, Class remoteOrLocal, Class impl) {
		homeInterface = home;
		remoteOrLocalInterface = remoteOrLocal;
		beanImpl = impl;

		// These run from the constructor, so subclass overrides execute before subclass fields
		// exist. They may use only the three fields assigned just above.
		checkHome();
		checkInterface();

		// A class implementing both interfaces passes these checks, but then both
		// getSessionContext and getEntityContext throw.
		isSessionBean = SessionBean.class.isAssignableFrom(impl);
		isEntityBean = EntityBean.class.isAssignableFrom(impl);
		// Abstract is allowed only for entity beans; newImplObj instantiates a generated subclass
		// instead.
		isImplAbstract = Modifier.isAbstract(beanImpl.getModifiers());

		if (!isSessionBean && !isEntityBean)
			throw new IllegalArgumentException(Messages.format(Messages.NOT_AN_EJB, impl.getName()));

		// Abstract session beans not allowed, abstract entity beans allowed
		if (isSessionBean && isImplAbstract)
			throw new IllegalArgumentException(Messages.format(Messages.ABSTRACT_SESS_BEAN, impl.getName()));
	}

	/**
	 * @return <code>true</code> if the bean implements
	 *         {@link javax.ejb.SessionBean}.
	 */
	public boolean isSessionBean() {
		return isSessionBean;
	}

	/**
	 * @return <code>true</code> if the bean implements
	 *         {@link javax.ejb.EntityBean}.
	 */
	public boolean isEntityBean() {
		return isEntityBean;
	}

	/**
	 * Register a custom fake bean object. Currently a no-op.
	 * @param customMock the mock bean.
	 */
	public void registerCustomMockBean(Object customMock) {
	}

	/**
	 * Register a custom mock home object. Currently a no-op.
	 * @see #registerCustomMockBean(Object)
	 * @param customMock the mock home.
	 */
	public void registerCustomMockHome(Object customMock) {
	}

	// This is used by factories to create new impl objects. We encapsulate this to
	// provide helpful error messages.
	protected EnterpriseBean newImplObj() {
		try {
			Class c = beanImpl;
			// Create stub subclass and instantiate them instead of actual beans
			// if the beans are abstract. The stub should provide empty imp. of
			// all abstract accessor methods.
			if (isImplAbstract)
				c = StubClassLoader.createSubClass(beanImpl);
			// Requires a public no-arg constructor. Any failure, including an exception from the
			// constructor, becomes IllegalStateException.
			return (EnterpriseBean) c.newInstance();
		} catch (Exception e) {
			IllegalStateException ilx = new IllegalStateException(Messages.format(Messages.NEEDS_PUBLIC_CONS, new String[]{beanImpl.toString(), e.toString()}));
			ilx.initCause(e);
			throw ilx;
		}
	}

	public MockSessionContext getSessionContext() {
		// One context per MockEJBBase, shared by every bean created through the home. setContext
		// overwrites its EJB object on each create.
		if (isEntityBean)
			throw new IllegalStateException(Messages.format(Messages.NOT_A_SESSION_BEAN, beanImpl));

		if (sessionContext == null)
			sessionContext = createSessionContext();
		return sessionContext;
	}

	public MockEntityContext getEntityContext() {
		if (isSessionBean)
			throw new IllegalStateException(Messages.format(Messages.NOT_AN_ENTITY_BEAN, beanImpl));

		if (entityContext == null)
			entityContext = createEntityContext();
		return entityContext;
	}
}
