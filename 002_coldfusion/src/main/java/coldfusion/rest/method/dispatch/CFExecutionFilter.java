/*
 * Innermost filter of a REST dispatch chain: it runs the resource method with its resolved
 * arguments through RestClientVerification.invokeVerified. It then records the return value as the
 * request's REST response in the current FusionContext.
 */
package coldfusion.rest.method.dispatch;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class CFExecutionFilter extends FusionFilter {

    private Object resource;
    private Object[] params;
    private InvocationHandler invoker;
    private Method method;

    public CFExecutionFilter(Object resource, Object[] params, InvocationHandler invoker, Method method) {
        // There is no next filter, so invoke ends the chain instead of delegating.
        super(null);
        this.resource = resource;
        this.params = params;
        this.invoker = invoker;
        this.method = method;
    }

    @Override
    public void invoke(FusionContext fcontext) throws Throwable {
        Object response = RestClientVerification.invokeVerified(resource, method, invoker, params);
        FusionContext fusionCtx = FusionContext.getCurrent();
        // A custom response set during the call takes precedence; the return value is recorded
        // only when none was set.
        if (!fusionCtx.isCustomRestResponse()) {
            fusionCtx.setRestCustomResponse(response);
        }
    }
}
