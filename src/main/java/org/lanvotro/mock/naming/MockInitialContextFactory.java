/*
 * Gives every caller the same lazily created root MockContext, held in a static field, until reset
 * clears it so that the next request builds a new empty root.
 */
package org.lanvotro.mock.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * javax.naming.Context - factory implementation.
 */
public class MockInitialContextFactory implements InitialContextFactory
{
	private static MockContext context = null;

	public Context getInitialContext(Hashtable env) throws NamingException
	{
		if (context == null)
			context = new MockContext();

		return context;
	}

	static void reset()
	{
		context = null;
	}
}
