/*
 * Calls one Java method on a resource object through a JavaMethodInvoker, with the parameters
 * fixed at construction. invoke ignores its FusionContext, discards the method's return value and
 * lets any exception propagate.
 */
package coldfusion.rest.method.dispatch;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;

import com.sun.jersey.spi.container.JavaMethodInvoker;

import java.lang.reflect.Method;

public class VoidOutExecutionFilter extends FusionFilter {

	private Object resource;
	private Object[] params;
	private JavaMethodInvoker invoker;
	private Method method;

	public VoidOutExecutionFilter(Object resource, Object[] params, JavaMethodInvoker invoker, Method method) {
		super(null);
		this.resource = resource;
		this.params = params;
		this.invoker = invoker;
		this.method = method;
	}

	public void invoke(FusionContext fcontext) throws Throwable {
		invoker.invoke(method, resource, params);
	}

}
