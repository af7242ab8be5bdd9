/*
 * Ends the dispatch filter chain by forwarding the stored resource and HttpContext to the wrapped
 * Jersey dispatcher. invoke ignores its FusionContext argument, and any exception from the
 * resource method propagates to the caller.
 */
package coldfusion.rest.method.dispatch;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

public class RESTMethodExecutionFilter extends FusionFilter {
	private RequestDispatcher dispatcher;
	private Object resource;
	private HttpContext httpContext;

	public RESTMethodExecutionFilter(RequestDispatcher dispatcher, Object resource, HttpContext context) {
		super(null);
		this.dispatcher = dispatcher;
		this.resource = resource;
		this.httpContext = context;
	}

	public void invoke(FusionContext context) throws Throwable {
		dispatcher.dispatch(resource, httpContext);
	}
}
