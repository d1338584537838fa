/*
 * Keeps an in-memory JNDI naming tree for tests. Each MockContext stores its own bindings in a
 * HashMap keyed by single name components, and child contexts are further MockContext objects
 * stored as values. Multi-component names go through getLeafContext, which walks every component
 * but the last by lookups; the leaf context then handles the final component. Loading the class
 * tries to install a JVM-wide initial context factory builder, so that new InitialContext()
 * returns the shared root kept by MockInitialContextFactory until reset clears it.
 */
package org.lanvotro.mock.naming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;
import javax.naming.spi.NamingManager;

public class MockContext implements Context
{
	private static final String ROOT_CONTEXT_PREFIX = "";

	/**
	 * NamingManager accepts a builder only once per JVM and throws on later attempts, so that
	 * failure is swallowed. If some other builder was installed first, InitialContext will not
	 * reach the mock factory.
	 */
	static
	{
		try
		{
			NamingManager
					.setInitialContextFactoryBuilder(new InitialContextFactoryBuilder()
					{
						public InitialContextFactory createInitialContextFactory(Hashtable env)
						throws NamingException
						{
							return new MockInitialContextFactory();
						}
					});
		}
		catch (Throwable x)
		{
			// a builder may already be installed
		}
	}

	/**
	 * Bindings of this context only, keyed by a single name component. Values may themselves be
	 * nested contexts.
	 */
	private HashMap map = new HashMap();

	private Hashtable env = new Hashtable();
	/**
	 * Path of this context within the tree, "" for the root. It is returned by getNameInNamespace
	 * and used in error messages.
	 */
	private String prefix;

	public MockContext() throws NamingException
	{
		this(ROOT_CONTEXT_PREFIX);
	}

	public MockContext(String prefix) throws NamingException
	{
		this(prefix, null);
	}

	/**
	 * Each key may be a String, parsed as a composite name, or a Name. Its value is bound at the
	 * last component, and the earlier components become subcontexts. Example: with keys "a/b" and
	 * "a/c", the first key creates a. For the second, createSubcontext throws
	 * NameAlreadyBoundException, so the existing a is looked up instead.
	 */
	public MockContext(String prefix, HashMap initialMappings) throws NamingException
	{
		this.prefix = prefix;
		if (initialMappings != null)
		{
			for (Iterator iter = initialMappings.keySet().iterator(); iter.hasNext();)
			{
				Object obj = iter.next();
				Name name = null;
				if (obj instanceof String)
					name = new CompositeName((String) obj);
				else if (obj instanceof Name)
					name = (Name) obj;
				else
					throw new IllegalArgumentException(Messages
							.format(Messages.JNDI_WRONG_NAME_TYPE));

				// go through the components, binding subcontexts as need be.
				int n = name.size();
				Context ctx = this;
				for (int i = 0; i < n; i++)
				{
					String nameComponent = name.get(i);
					if (i == (n - 1))
						// last component
						ctx.bind(nameComponent, initialMappings.get(obj));
					else
						try
						{
							ctx = ctx.createSubcontext(nameComponent);
						}
						catch (NameAlreadyBoundException x)
						{
							ctx = (Context) ctx.lookup(nameComponent);
						}
				}
			}
		}
	}

	public void close() throws NamingException
	{
		// do nothing
	}

	public String toString()
	{
		return "Context(" + prefix + " size=" + map.size() + ")";
	}

	public String getNameInNamespace() throws NamingException
	{
		return prefix;
	}

	public void destroySubcontext(String name) throws NamingException
	{
		destroySubcontext(new CompositeName(name));
	}

	public void unbind(String name) throws NamingException
	{
		unbind(new CompositeName(name));
	}

	/**
	 * Returns a copy, so changes made by the caller do not alter this context's environment.
	 */
	public Hashtable getEnvironment() throws NamingException
	{
		Hashtable ret = new Hashtable();
		ret.putAll(env);
		return ret;
	}

	public void destroySubcontext(Name name) throws NamingException
	{
		checkName(name);
		Context leafContext = getLeafContext(name);
		leafContext.unbind(name.get(name.size() - 1));
	}

	public void unbind(Name name) throws NamingException
	{
		checkName(name);
		int len = name.size();
		if (len > 1)
		{
			Context leafContext = getLeafContext(name);
			leafContext.unbind(name.get(len - 1));
		}
		else
			map.remove(name.get(0));
	}

	public Object lookup(String name) throws NamingException
	{
		return lookup(new CompositeName(name));
	}

	public Object lookupLink(String name) throws NamingException
	{
		return lookup(new CompositeName(name)); // links are not resolved.
	}

	public Object removeFromEnvironment(String propName) throws NamingException
	{
		return env.remove(propName);
	}

	public void bind(String name, Object obj) throws NamingException
	{
		bind(new CompositeName(name), obj, false);
	}

	public void rebind(String name, Object obj) throws NamingException
	{
		rebind(new CompositeName(name), obj);
	}

	/**
	 * A single component is read from this map, and a null value counts as unbound here. The error
	 * message carries the full path, e.g. "jdbc/ds" for name "ds" in a context at "jdbc".
	 */
	public Object lookup(Name name) throws NamingException
	{
		checkName(name);
		int len = name.size();
		if (len > 1)
		{
			Context ctx = getLeafContext(name);
			return ctx.lookup(name.get(len - 1));
		}
		else
		{
			Object object = map.get(name.get(0));
			if (object != null)
				return object;
			throw new NameNotFoundException(Messages.format(Messages.JNDI_NAME_NOT_BOUND,
					getFullContextName(prefix) + name));
		}
	}

	/**
	 * Turns a context path into a prefix for child names: null or "" gives "", and "jdbc" gives
	 * "jdbc/".
	 */
	private static String getFullContextName(String name)
	{
		return name == null || "".equals(name) ? "" : name + '/';
	}

	public Object lookupLink(Name name) throws NamingException
	{
		return lookup(name); // links are not resolved.
	}

	public void bind(Name name, Object obj) throws NamingException
	{
		bind(name, obj, false);
	}

	/**
	 * Shared by bind and rebind. With overwrite false, an existing key raises
	 * NameAlreadyBoundException, even when it is mapped to null. With overwrite true, the new
	 * value replaces the old one. Longer names hand the last component to the leaf's bind or
	 * rebind.
	 */
	private void bind(Name name, Object obj, boolean overwrite) throws NamingException
	{
		checkName(name);
		int len = name.size();
		if (len > 1)
		{
			Context leafContext = getLeafContext(name);
			if (overwrite)
				leafContext.rebind(name.get(len - 1), obj);
			else
				leafContext.bind(name.get(len - 1), obj);
		}
		else
		{
			String key = name.get(0);
			if (!overwrite)
			{
				if (map.containsKey(key))
					throw new NameAlreadyBoundException(Messages.format(
							Messages.JNDI_NAME_ALREADY_BOUND, getFullContextName(prefix) + name));
			}
			map.put(key, obj);
		}
	}

	/**
	 * Rejects only a name with no components. Empty components inside a longer name are checked in
	 * getLeafContext.
	 */
	private void checkName(Name name) throws NamingException
	{
		if (name.isEmpty())
			throw new InvalidNameException(Messages.format(Messages.JNDI_EMPTY_NAME));
	}

	/**
	 * Resolves every component except the last through the current context's lookup. A missing
	 * component raises NameNotFoundException, and a non-context one raises NotContextException
	 * naming the path so far. For "a/b/c" it returns the context bound at a/b; for a one-component
	 * name it returns this context.
	 */
	private Context getLeafContext(Name name) throws NamingException
	{
		Context ctx = this;
		for (int i = 0, n = name.size() - 1; i < n; i++)
		{
			String key = name.get(i);
			if (key.length() == 0)
				throw new InvalidNameException(Messages.format(
						Messages.JNDI_INVALID_EMPTY_NAME));
			Object obj = ctx.lookup(key);
			if (obj instanceof Context)
			{
				ctx = (Context) obj;
				if (ctx == null)
					throw new NameNotFoundException(Messages.format(
							Messages.JNDI_NAME_NOT_BOUND, getNameStrUpToIndex(name, i)));
			}
			else
				throw new NotContextException(Messages.format(Messages.JNDI_NOT_A_CONTEXT,
						getNameStrUpToIndex(name, i)));
		}
		return ctx;
	}

	/**
	 * Builds the name up to and including index for error messages; for "a/b/c" with index 1 it
	 * gives the prefix, a '/' unless the prefix is empty, then "a/b".
	 */
	private String getNameStrUpToIndex(Name name, int index)
	{
		StringBuffer unboundName = new StringBuffer(getFullContextName(prefix));
		for (int j = 0; j <= index; j++)
		{
			unboundName.append(name.get(j));
			if (j < index)
				unboundName.append('/');
		}
		return unboundName.toString();
	}

	public void rebind(Name name, Object obj) throws NamingException
	{
		bind(name, obj, true);
	}

	public void rename(String oldName, String newName) throws NamingException
	{
		rename(new CompositeName(oldName), new CompositeName(newName));
	}

	public Context createSubcontext(String name) throws NamingException
	{
		return createSubcontext(new CompositeName(name));
	}

	/**
	 * The new context's path extends the leaf's path: key "ds" under a leaf at "jdbc" gives
	 * "jdbc/ds". Binding through leaf.bind makes a taken name raise NameAlreadyBoundException,
	 * which the constructor relies on.
	 */
	public Context createSubcontext(Name name) throws NamingException
	{
		checkName(name);
		Context leaf = getLeafContext(name);
		String key = name.get(name.size() - 1);
		Context sub = new MockContext(getFullContextName(leaf.getNameInNamespace()) + key);
		leaf.bind(key, sub);
		return sub;
	}

	/**
	 * Moves the object by lookup, unbind and bind, in that order. oldName must resolve, and
	 * newName must be free when bind runs.
	 */
	public void rename(Name oldName, Name newName) throws NamingException
	{
		Object obj = lookup(oldName);
		unbind(oldName);
		bind(newName, obj);
	}

	public NameParser getNameParser(String name) throws NamingException
	{
		return new NameParserImpl();
	}

	public NameParser getNameParser(Name name) throws NamingException
	{
		return new NameParserImpl();
	}

	public NamingEnumeration list(String name) throws NamingException
	{
		return list(new CompositeName(name));
	}

	public NamingEnumeration listBindings(String name) throws NamingException
	{
		return listBindings(new CompositeName(name));
	}

	/**
	 * A non-empty name is resolved, and the listing is delegated to the context found, called with
	 * an empty name. Only the empty name reads this map directly. Entries whose value is null are
	 * skipped, since getClass needs an object.
	 */
	public NamingEnumeration list(Name name) throws NamingException
	{
		if (!name.isEmpty())
		{
			Object obj = lookup(name);
			if (!(obj instanceof Context))
				throw new NotContextException(Messages
						.format(Messages.JNDI_CANNOT_LIST_NON_CONTEXT));
			return ((Context) obj).list(new CompositeName());
		}
		else
		{
			Iterator it = map.keySet().iterator();
			NameClassPairEnumeration enumeration = new NameClassPairEnumeration();
			while (it.hasNext())
			{
				String bName = (String) it.next();
				Object bObj = map.get(bName);
				if (bObj != null)
					enumeration.add(new NameClassPair(bName, bObj.getClass().getName()));
			}
			return enumeration;
		}
	}

	/**
	 * Binding extends NameClassPair, so the same enumeration class holds bindings here. Unlike
	 * list, this includes entries whose value is null.
	 */
	public NamingEnumeration listBindings(Name name) throws NamingException
	{
		if (!name.isEmpty())
		{
			Object obj = lookup(name);
			if (!(obj instanceof Context))
				throw new NotContextException("Cannot list a non-context object");
			return ((Context) obj).listBindings(new CompositeName());
		}
		else
		{
			Iterator it = map.keySet().iterator();
			NameClassPairEnumeration enumeration = new NameClassPairEnumeration();
			while (it.hasNext())
			{
				String bName = (String) it.next();
				Object bObj = map.get(bName);
				enumeration.add(new Binding(bName, bObj));
			}
			return enumeration;
		}
	}

	/**
	 * The special property name is never stored. Instead it resets the shared root in
	 * MockInitialContextFactory, so the next InitialContext starts empty, and it returns null.
	 * This context's own bindings stay unchanged.
	 */
	public Object addToEnvironment(String propName, Object propVal) throws NamingException
	{
		if (SPECIAL_INSTRUCTION.equals(propName))
		{
			reset();
			return null;
		}
		else
		{
			Object prev = env.get(propName);
			env.put(propName, propVal);
			return prev;
		}
	}

	public String composeName(String name, String prefx) throws NamingException
	{
		return prefx + '/' + name;
	}

	public Name composeName(Name name, Name prefx) throws NamingException
	{
		CompositeName compositeName = new CompositeName(prefx.toString());
		compositeName.addAll(name);

		return compositeName;
	}

	public List getAllNames() throws NamingException
	{
		List ret = new ArrayList();
		fillNames(prefix, this, ret);
		return ret;
	}

	/**
	 * Walks the tree depth-first. A non-context node adds its path; a context adds its children's
	 * paths joined with '/'. A context with no bindings adds nothing, so from the root a
	 * subcontext a holding only b yields "a/b".
	 */
	private void fillNames(String name, Object node, List l) throws NamingException
	{
		if (!(node instanceof Context))
		{
			l.add(name);
		}
		else
		{
			Context ctx = (Context) node;
			for (NamingEnumeration en = ctx.listBindings(""); en.hasMore();)
			{
				Binding binding = (Binding) en.nextElement();
				String cname = binding.getName();
				cname = "".equals(name) ? cname : name + '/' + cname;
				fillNames(cname, binding.getObject(), l);
			}
		}
	}

	/**
	 * A list read through an index cursor, filled with add before it is handed out. After close,
	 * the list is cleared and both hasMore and next throw NamingException.
	 */
	static class NameClassPairEnumeration implements NamingEnumeration
	{
		private boolean closed = false;
		private ArrayList list = new ArrayList();
		private int index = 0;

		public void close() throws NamingException
		{
			list.clear();
			closed = true;
		}

		private void checkClose() throws NamingException
		{
			if (closed)
				throw new NamingException(Messages.format(Messages.JNDI_ENUMERATION_CLOSED));
		}

		void add(NameClassPair pair)
		{
			list.add(pair);
		}

		public boolean hasMore() throws NamingException
		{
			checkClose();
			return index < list.size();
		}

		public Object next() throws NamingException
		{
			checkClose();
			if (index >= list.size())
				throw new NoSuchElementException(Messages
						.format(Messages.JNDI_NO_MORE_ELEMENT));
			return list.get(index++);
		}

		/**
		 * Enumeration methods cannot throw checked exceptions, so a NamingException, such as the
		 * one from a closed enumeration, is rethrown as a RuntimeException.
		 */
		public boolean hasMoreElements()
		{
			try
			{
				return hasMore();
			}
			catch (NamingException e)
			{
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		public Object nextElement()
		{
			try
			{
				return next();
			}
			catch (NamingException e)
			{
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}

	static class NameParserImpl implements NameParser
	{
		public Name parse(String name) throws NamingException
		{
			return new CompositeName(name);
		}
	}

	/**
	 * Binds through new InitialContext(), which reaches the shared root only when this class's
	 * builder is the installed one. Intermediate components are looked up and created when
	 * missing. An existing non-context component raises NameAlreadyBoundException naming the
	 * prefix up to it. For "a/b/c", a and b are found or created, and then c is bound.
	 */
	public static void bindAll(String nameString, Object value) throws NamingException
	{
		CompositeName name = new CompositeName(nameString);

		// Traverse through subcontext.
		Context ctx = new InitialContext();
		int i = 0;
		for (; i < name.size() - 1; i++)
		{
			String subname = name.get(i);
			try
			{
				Object obj = ctx.lookup(subname);
				if (!(obj instanceof Context))
					throw new NameAlreadyBoundException(Messages.format(
							Messages.JNDI_NAME_ALREADY_BOUND, name.getPrefix(i + 1)));

				ctx = (Context) obj;
			}
			catch (NameNotFoundException e)
			{
				ctx = ctx.createSubcontext(subname);
			}
		}

		String last = name.get(i);
		try
		{
			ctx.bind(last, value);
		}
		catch (NameAlreadyBoundException e)
		{
			// special cases... we must overwrite anything as long as it's not a Context
			Object obj = ctx.lookup(last);
			// A taken last component is replaced by rebind, except when it holds a Context; that
			// case raises NamingException, so a subtree is never replaced by a plain value.
			if (obj instanceof Context)
				throw new NamingException(Messages.format(Messages.CANNOT_REPLACE_CONTEXT,
						new String[] { nameString, value.toString() }));

			ctx.rebind(last, value);
		}
	}

	/**
	 * Use MockContext.reset() in your tearDown() methods.
	 */
	public static void reset()
	{
		MockInitialContextFactory.reset();
	}

	/**
	 * Property name that addToEnvironment treats as a reset request instead of storing it.
	 */
	private static final String SPECIAL_INSTRUCTION = "lanvotro$clear$context";
}
