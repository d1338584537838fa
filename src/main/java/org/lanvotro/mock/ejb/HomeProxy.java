package org.lanvotro.mock.ejb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * This class is returned by the Home factory. It is inspected for the "create"
 * methods, which are then delegated on to.
 * 
 */
class HomeProxy implements InvocationHandler {
	private MockEJBBase ejb;

	private HomeProxy(MockEJBBase ejb) {
		this.ejb = ejb;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Only methods named create are served; equals, hashCode and toString answer for the proxy
		// itself, and every other home method returns null.
		if ("create".equals(method.getName())) {
			// Each create builds a fresh bean instance. The order is context, then ejbCreate, then
			// ejbPostCreate, so ejbCreate can use the context.
			EJBProxy ejbProxy = new EJBProxy(ejb);
			ejbProxy.setContext();
			ejbProxy.ejbCreate(method.getParameterTypes(), args);
			ejbProxy.ejbPostCreate(method.getParameterTypes(), args);
			return ejbProxy.getEjbObject();
		}
		if (method.getDeclaringClass() == Object.class)
			return "equals".equals(method.getName()) ? Boolean.valueOf(proxy == args[0]) : method.invoke(this, args);
		return null;
	}

	/**
	 * Returns a dynamic proxy for the client's Home interface. Such classes are
	 * not found at compile time and thus cannot be referenced. This static
	 * helper method gives access to them.
	 * 
	 * @param ejb
	 *            The actual model bean that we dynamically queries for the
	 *            bean-specific info needed.
	 * @return the home factory
	 */
	public static Object createHomeObject(MockEJBBase ejb) {
		return Proxy.newProxyInstance(HomeProxy.class.getClassLoader(), new Class[]{ejb.homeInterface}, new HomeProxy(ejb));
	}
}
