package org.lanvotro.mock.ejb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.ejb.SessionContext;

/**
 * This class mocks the actual EJB object that is returned by the Home.create()
 * call. It keeps track of the actual bean instance, which is completely
 * user-supplied: the only requirement is that it implement
 * {@link javax.ejb.SessionBean} or {@link javax.ejb.EntityBean} and have a
 * public no-arg constructor.
 * 
 */
class EJBProxy implements InvocationHandler {
	// Constants for methods on the bean impl - only session and entity-bean
	// methods can be called so this stuff is hard-coded
	private static final Class[] SET_ENTITY_CONTEXT_PARAMS = {EntityContext.class};
	private static final Class[] SET_SESSION_CONTEXT_PARAMS = {SessionContext.class};
	private final MockEJBBase ejb;
	private final Object underlyingObject;
	/**
	 * Created on first request and then reused, so create() returns the same proxy that
	 * setContext() stores in the bean's context.
	 */
	private Object ejbObject;

	public EJBProxy(MockEJBBase ejb) {
		this.ejb = ejb;
		this.underlyingObject = ejb.newImplObj();
	}

	public Object getEjbObject() {
		if (ejbObject == null)
			ejbObject = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ejb.remoteOrLocalInterface}, this);
		return ejbObject;
	}

	/**
	 * Call the impl object's ejbCreate method. An ejbCreate() with no
	 * arguments is optional and skipped if missing; one with arguments is
	 * required.
	 */
	protected void ejbCreate(Class[] paramTypes, Object[] args) throws Throwable {
		// With arguments, a create(x) that has no matching public ejbCreate(x) raises
		// CreateException. A missing no-arg ejbCreate() is skipped.
		boolean strict = paramTypes.length > 0;
		callMethod("ejbCreate", paramTypes, args, strict);
	}

	/**
	 * Call the impl object's ejbPostCreate() method, if one is found.
	 */
	protected void ejbPostCreate(Class[] paramTypes, Object[] args) throws Throwable {
		callMethod("ejbPostCreate", paramTypes, args, false);
	}

	/**
	 * Call the impl object's setSessionContext() or
	 * setEntityContext() method.
	 */
	protected void setContext() throws Throwable {
		// The proxy must exist here so the context holds the same object that create() later
		// returns.
		Object bean = getEjbObject();

		if (ejb.isSessionBean()) {
			MockSessionContext sessionContext = ejb.getSessionContext();
			if (ejb.isLocal()) {
				sessionContext.setEJBLocalObject((EJBLocalObject) bean);
			} else {
				sessionContext.setEJBObject((EJBObject) bean);
			}
			callMethod("setSessionContext", SET_SESSION_CONTEXT_PARAMS, new Object[] {sessionContext}, true);
		} else if (ejb.isEntityBean()) {
			MockEntityContext entityContext = ejb.getEntityContext();
			if (ejb.isLocal()) {
				entityContext.setEJBLocalObject((EJBLocalObject) bean);
			} else {
				entityContext.setEJBObject((EJBObject) bean);
			}
			callMethod("setEntityContext", SET_ENTITY_CONTEXT_PARAMS, new Object[] {entityContext}, true);
		}
	}

	/**
	 * Invoke a method on the impl object.
	 * 
	 * @param methodName
	 *            the simple, unqualified name of the method to call
	 * @param paramTypes
	 *            same as {@link Method}.getParameterTypes()
	 * @param args
	 *            the actual parameters to be passed in
	 * @param strict
	 *            if <code>true</code>, this is a required method and failing
	 *            to find it raises a CreateException. If <code>false</code>,
	 *            the method is optional and ignored if missing.
	 * @exception Throwable
	 *                any exceptions thrown by the called method are passed
	 *                through
	 */
	private Object callMethod(String methodName, Class[] paramTypes, Object[] args, boolean strict) throws Throwable {
		Class claz = underlyingObject.getClass();

		Method method;
		try {
			// getMethod finds only public methods, inherited ones included, with exactly these
			// parameter types. A non-public method counts as missing.
			method = claz.getMethod(methodName, paramTypes);
		} catch (Exception e) {
			if (strict) {
				CreateException exc = new CreateException(Messages.format(Messages.CANNOT_FIND_REQUIRED_METHOD, new String[] {makeMethodStr(methodName, paramTypes), claz.toString()}));
				exc.initCause(e);
				throw exc;
			}
			// A missing optional method is treated as a no-op; the null result is ignored by the
			// lifecycle callers.
			return null;
		}

		try {
			return method.invoke(underlyingObject, args);
		} catch (InvocationTargetException e) {
			// Unwrapped so the bean's own exceptions reach the caller unchanged rather than as
			// reflection wrappers.
			throw e.getTargetException();
		} catch (Exception x) {
			// Other reflective failures, such as access or argument mismatch, become
			// CreateException even for ordinary business calls.
			String[] msgParams = {makeMethodStr(methodName, paramTypes), ejb.beanImpl.getName(), x.toString()};
			CreateException exc = new CreateException(Messages.format(Messages.FAILED_TO_INVOKE, msgParams));
			exc.initCause(x);
			throw exc;
		}
	}

	// Tiny little helper used to get useful error messages for users
	private String makeMethodStr(String mname, Class[] paramTypes) {
		StringBuffer sb = new StringBuffer(mname);
		sb.append('(');
		if (paramTypes != null)
			for (int i = 0; i < paramTypes.length; i++) {
				sb.append(paramTypes[i].getName());
				sb.append(',');
			}
		// Converting output like "(String,int,)" to "(String,int)"
		int lastChar = sb.length() - 1;
		// For "foo" with String and int this turns "foo(java.lang.String,int," into
		// "foo(java.lang.String,int)". With no parameters the last char is '(', so ")" is
		// appended, giving "foo()".
		if (sb.charAt(lastChar) == ',') {
			sb.setCharAt(lastChar, ')');
		} else {
			sb.append(')');
		}
		return sb.toString();
	}

	/**
	 * The InvocationHandler interface. All calls to the underlying proxy
	 * instance are caught by this method and delegated through to the impl
	 * object.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Every call through the proxy is strict. An interface method with no matching public
		// method on the impl raises CreateException. equals, hashCode and toString go to the impl
		// object.
		return callMethod(method.getName(), method.getParameterTypes(), args, true);
	}
}
