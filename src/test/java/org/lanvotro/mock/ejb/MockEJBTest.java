/*
 * Exercises MockEJB and MockLocalEJB, which build a working home from a home interface, a
 * component interface and a bean class. Calls to create on that home are expected to reach the
 * bean's matching ejbCreate, and the session or entity context is expected to point back to the
 * same home and object. Other tests cover abstract entity beans with generated accessors, binding
 * the home under a name, and the exact messages for refused setups. The naming tree is reset
 * before and after each test, so a bound home cannot leak into another test.
 */
package org.lanvotro.mock.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;
import java.security.Principal;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lanvotro.mock.naming.MockContext;
import org.lanvotro.mock.servlet.MockUserPrincipal;

public class MockEJBTest {

	public interface Greeter extends EJBObject {
		String greet(String name) throws RemoteException;
	}

	/**
	 * GreeterBean only has ejbCreate(String), so create(int) has no matching bean method; the last
	 * test relies on that.
	 */
	public interface GreeterHome extends EJBHome {
		Greeter create(String greeting) throws CreateException, RemoteException;

		Greeter create(int times) throws CreateException, RemoteException;
	}

	/**
	 * Keeps the context in a public field so subclasses can read it inside ejbCreate, which only
	 * works if the context is set before ejbCreate runs.
	 */
	public static class SessionAdapter implements SessionBean {
		public SessionContext ctx;

		public void setSessionContext(SessionContext ctx) {
			this.ctx = ctx;
		}

		public void ejbRemove() {
		}

		public void ejbActivate() {
		}

		public void ejbPassivate() {
		}
	}

	public static class GreeterBean extends SessionAdapter {
		private String greeting;

		public void ejbCreate(String greeting) {
			this.greeting = greeting;
		}

		public String greet(String name) {
			return greeting + ", " + name;
		}
	}

	public static class EnvironmentGreeterBean extends GreeterBean {
		public void ejbCreate(String key) {
			// Looks the key up in the context environment and passes the value, not the key, on as
			// the greeting.
			super.ejbCreate(ctx.getEnvironment().getProperty(key));
		}
	}

	public interface Counter extends EJBLocalObject {
		int increment();
	}

	public interface CounterHome extends EJBLocalHome {
		Counter create() throws CreateException;
	}

	/**
	 * Declares no ejbCreate, yet the test expects the no-argument create() on its home to succeed.
	 */
	public static class CounterBean extends SessionAdapter {
		private int count;

		public int increment() {
			return ++count;
		}
	}

	public interface Person extends EJBLocalObject {
		String getName();

		boolean isActive();

		void setAge(int age);

		int getAge();

		boolean isPostCreated();
	}

	public interface PersonHome extends EJBLocalHome {
		Person create(String name) throws CreateException;
	}

	/**
	 * Every property accessor is abstract; the test expects a generated subclass that stores each
	 * value and returns it.
	 */
	public static abstract class PersonBean implements EntityBean {
		public abstract String getName();

		public abstract void setName(String name);

		public abstract boolean isActive();

		public abstract void setActive(boolean active);

		public abstract int getAge();

		public abstract void setAge(int age);

		public abstract boolean isPostCreated();

		public abstract void setPostCreated(boolean postCreated);

		public abstract void setEntityContext(EntityContext ctx);

		public String ejbCreate(String name) {
			setName(name);
			setActive(true);
			return null;
		}

		public void ejbPostCreate(String name) {
			setPostCreated(true);
		}
	}

	/**
	 * Only abstractness separates it from a usable session bean, so the refusal test checks that
	 * abstract session beans are rejected while abstract entity beans are not.
	 */
	public static abstract class AbstractSessionBean extends SessionAdapter {
	}

	/**
	 * Runs both before and after each test, so bindings made by setEJBName never reach the next
	 * test.
	 */
	@Before
	@After
	public void resetNaming() {
		MockContext.reset();
	}

	@Test
	public void remoteSessionBeanIsCreatedAndCalledThroughItsHome() throws Exception {
		MockEJB ejb = new MockEJB(GreeterHome.class, Greeter.class, GreeterBean.class);
		GreeterHome home = (GreeterHome) ejb.getHome();
		Greeter greeter = home.create("Hello");
		assertEquals("Hello, Ann", greeter.greet("Ann"));
		MockSessionContext ctx = ejb.getSessionContext();
		assertSame(home, ctx.getEJBHome());
		assertSame(greeter, ctx.getEJBObject());
	}

	@Test
	public void ejbCreateCanUseTheSessionContext() throws Exception {
		MockEJB ejb = new MockEJB(GreeterHome.class, Greeter.class, EnvironmentGreeterBean.class);
		// Must happen before create, because EnvironmentGreeterBean reads the environment inside
		// ejbCreate: key "greeting" maps to "Hi", giving "Hi, Ann".
		ejb.getSessionContext().putEnvironment("greeting", "Hi");
		Greeter greeter = ((GreeterHome) ejb.getHome()).create("greeting");
		assertEquals("Hi, Ann", greeter.greet("Ann"));
	}

	@Test
	public void sessionContextAnswersRolesOfItsCaller() {
		MockSessionContext ctx = new MockEJB(GreeterHome.class, Greeter.class, GreeterBean.class).getSessionContext();
		Principal ann = new MockUserPrincipal("ann");
		ctx.setRole(ann, "admin");
		// The role is registered, but no caller principal is set yet, so the check is false.
		assertFalse(ctx.isCallerInRole("admin"));
		ctx.setCallerPrincipal(ann);
		assertTrue(ctx.isCallerInRole("admin"));
		assertFalse(ctx.isCallerInRole("guest"));
	}

	@Test
	public void localSessionBeanKeepsItsState() throws Exception {
		MockLocalEJB ejb = new MockLocalEJB(CounterHome.class, Counter.class, CounterBean.class);
		CounterHome home = (CounterHome) ejb.getLocalHome();
		Counter counter = home.create();
		// Both calls reach the same bean instance, so the counter goes from 0 to 1 and then 2.
		assertEquals(1, counter.increment());
		assertEquals(2, counter.increment());
		MockSessionContext ctx = ejb.getSessionContext();
		assertSame(home, ctx.getEJBLocalHome());
		assertSame(counter, ctx.getEJBLocalObject());
	}

	@Test
	public void abstractEntityBeanGetsAStubSubclass() throws Exception {
		MockLocalEJB ejb = new MockLocalEJB(PersonHome.class, Person.class, PersonBean.class);
		Person person = ((PersonHome) ejb.getLocalHome()).create("Ann");
		assertEquals("Ann", person.getName());
		assertTrue(person.isActive());
		assertTrue(person.isPostCreated());
		// Age was never set, so the int property reads as its default, 0.
		assertEquals(0, person.getAge());
		person.setAge(42);
		assertEquals(42, person.getAge());
		assertSame(person, ejb.getEntityContext().getEJBLocalObject());
	}

	@Test
	public void setEJBNameBindsTheHomeForNewInitialContexts() throws Exception {
		MockEJB ejb = new MockEJB(GreeterHome.class, Greeter.class, GreeterBean.class);
		ejb.setEJBName("ejb/Greeter");
		// A fresh InitialContext sees the binding, so MockEJB binds into the shared mock naming
		// tree.
		assertSame(ejb.getHome(), new InitialContext().lookup("ejb/Greeter"));
	}

	@Test
	public void setUpRefusesWhatIsNotAnEJB() throws Exception {
		try {
			// A component interface given as the home is refused; the message names the class and
			// the EJBHome type it fails to extend.
			new MockEJB(Greeter.class, Greeter.class, GreeterBean.class);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(Messages.format(Messages.NOT_A_HOME_INTERFACE, new String[] {Greeter.class.getName(), EJBHome.class.getName()}), e.getMessage());
		}
		try {
			new MockEJB(GreeterHome.class, Greeter.class, String.class);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(Messages.format(Messages.NOT_AN_EJB, String.class.getName()), e.getMessage());
		}
		try {
			new MockEJB(GreeterHome.class, Greeter.class, AbstractSessionBean.class);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(Messages.format(Messages.ABSTRACT_SESS_BEAN, AbstractSessionBean.class.getName()), e.getMessage());
		}
		GreeterHome home = (GreeterHome) new MockEJB(GreeterHome.class, Greeter.class, GreeterBean.class).getHome();
		try {
			// Fails at call time, not at setup, with a CreateException naming the missing
			// ejbCreate(int).
			home.create(3);
			fail();
		} catch (CreateException e) {
			assertTrue(e.getMessage().startsWith("Cannot find required method [ejbCreate(int)]"));
		}
	}
}
