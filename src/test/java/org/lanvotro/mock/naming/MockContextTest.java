/*
 * Exercises MockContext as an in-memory naming tree with slash-separated names. Entries in the
 * initial map create their intermediate subcontexts, and bind, rebind, rename, unbind and the list
 * calls work across them. The static bindAll and reset change what any new InitialContext sees,
 * which is why each test resets before and after. Environment properties stay apart from the
 * bindings.
 */
package org.lanvotro.mock.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MockContextTest
{
	@Before
	@After
	public void resetNaming()
	{
		MockContext.reset();
	}

	/**
	 * Sorts in place and returns the same list, because the tests do not assume any order from
	 * getAllNames or list.
	 */
	private static List sorted(List names)
	{
		Collections.sort(names);
		return names;
	}

	@Test
	public void bindsLooksUpAndRenamesInATree() throws NamingException
	{
		HashMap initial = new HashMap();
		initial.put("a/b/c", "x");
		initial.put("a/b/d", "y");
		// Keys "a/b/c" and "a/b/d" make "a" and "a/b" subcontexts, and the lookup of "a/b" returns
		// a Context reporting its full name.
		MockContext ctx = new MockContext("", initial);
		assertEquals("x", ctx.lookup("a/b/c"));
		assertEquals("a/b", ((Context) ctx.lookup("a/b")).getNameInNamespace());

		ctx.bind("a/e", "z");
		try
		{
			// bind refuses a taken name; rebind is the call that replaces the value.
			ctx.bind("a/e", "other");
			fail();
		}
		catch (NameAlreadyBoundException expected)
		{
		}
		ctx.rebind("a/e", "z2");
		assertEquals("z2", ctx.lookup("a/e"));
		// Moves the binding into another subcontext; the old name disappears.
		ctx.rename("a/e", "a/b/e");
		assertEquals("z2", ctx.lookup("a/b/e"));
		ctx.unbind("a/b/e");
		try
		{
			ctx.lookup("a/b/e");
			fail();
		}
		catch (NameNotFoundException expected)
		{
		}

		Context sub = ctx.createSubcontext("a/f");
		sub.bind("g", "w");
		assertEquals("w", ctx.lookup("a/f/g"));
		// getAllNames lists only full paths of leaf values, never the subcontexts themselves.
		assertEquals(Arrays.asList(new String[] {"a/b/c", "a/b/d", "a/f/g"}), sorted(ctx.getAllNames()));
		ctx.destroySubcontext("a/f");
		assertEquals(Arrays.asList(new String[] {"a/b/c", "a/b/d"}), sorted(ctx.getAllNames()));

		List pairs = new ArrayList();
		for (NamingEnumeration en = ctx.list("a/b"); en.hasMore();)
		{
			NameClassPair pair = (NameClassPair) en.next();
			assertEquals(String.class.getName(), pair.getClassName());
			pairs.add(pair.getName());
		}
		assertEquals(Arrays.asList(new String[] {"c", "d"}), sorted(pairs));
		// Only "b" remains under "a", since "a/f" was destroyed above.
		NamingEnumeration bindings = ctx.listBindings("a");
		Binding binding = (Binding) bindings.next();
		assertEquals("b", binding.getName());
		assertFalse(bindings.hasMore());
		try
		{
			// A leaf value is not a context, so both listing it and binding below it throw
			// NotContextException.
			ctx.list("a/b/c");
			fail();
		}
		catch (NotContextException expected)
		{
		}
		try
		{
			ctx.bind("a/b/c/x", "v");
			fail();
		}
		catch (NotContextException expected)
		{
		}
	}

	@Test
	public void bindAllAndResetAreSeenThroughNewInitialContext() throws NamingException
	{
		MockContext.bindAll("java:comp/env/jdbc/db", "first");
		// bindAll replaces an existing value instead of throwing NameAlreadyBoundException, so
		// "second" wins.
		MockContext.bindAll("java:comp/env/jdbc/db", "second");
		assertEquals("second", new InitialContext().lookup("java:comp/env/jdbc/db"));
		try
		{
			// "java:comp/env" already holds a subcontext, so binding a value there throws.
			MockContext.bindAll("java:comp/env", "value");
			fail();
		}
		catch (NamingException expected)
		{
		}
		MockContext.reset();
		try
		{
			new InitialContext().lookup("java:comp/env/jdbc/db");
			fail();
		}
		catch (NameNotFoundException expected)
		{
		}
	}

	@Test
	public void environmentIsNotBoundAndAnEmptyNameIsRefused() throws NamingException
	{
		InitialContext ctx = new InitialContext();
		ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, "bob");
		assertEquals("bob", ctx.getEnvironment().get(Context.SECURITY_PRINCIPAL));
		try
		{
			// A property added to the environment is not a binding, so lookup under its name fails
			// until it is bound.
			ctx.lookup(Context.SECURITY_PRINCIPAL);
			fail();
		}
		catch (NameNotFoundException expected)
		{
		}
		ctx.bind(Context.SECURITY_PRINCIPAL, "bound");
		assertEquals("bound", ctx.lookup(Context.SECURITY_PRINCIPAL));
		try
		{
			// An empty name is refused as invalid, not just reported as not found.
			ctx.lookup("");
			fail();
		}
		catch (InvalidNameException expected)
		{
		}
	}
}
