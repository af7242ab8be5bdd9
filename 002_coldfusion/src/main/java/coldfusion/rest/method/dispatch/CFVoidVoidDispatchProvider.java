/*
 * Jersey dispatcher provider that claims resource methods whose handler class is outside the
 * org.glassfish packages. Void methods without parameters get CFVoidVoidMethodInvoker, which runs
 * them with an empty argument array through a chain ending in CFVoidVoidFilter. Every other
 * claimed method gets a CFInvoker built from value providers looked up in the injected
 * InjectionManager. Both create overloads make the same choice.
 */
package coldfusion.rest.method.dispatch;

import coldfusion.filter.ApplicationFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.MonitoringFilter;
import coldfusion.filter.RequestMonitorFilter;
import coldfusion.rest.utils.CFResponseBuilder;
import coldfusion.xml.rpc.CFComponentSkeleton;

import jakarta.inject.Inject;
import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.InvocationHandler;
import java.util.List;
import java.util.Map;

import org.glassfish.jersey.internal.inject.InjectionManager;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.internal.inject.ConfiguredValidator;
import org.glassfish.jersey.server.model.Invocable;
import org.glassfish.jersey.server.spi.internal.ParameterValueHelper;
import org.glassfish.jersey.server.spi.internal.ResourceMethodDispatcher;
import org.glassfish.jersey.server.spi.internal.ValueParamProvider;

@jakarta.ws.rs.ext.Provider
public class CFVoidVoidDispatchProvider implements ResourceMethodDispatcher.Provider {

    /**
     * The method returns nothing, so a response can come only from a Map stored as the REST custom
     * response during the call.
     */
    public static final class CFVoidVoidMethodInvoker implements ResourceMethodDispatcher {

        Invocable invocable;
        InvocationHandler invocationHandler;

        public CFVoidVoidMethodInvoker(Invocable invocable, InvocationHandler invocationHandler) {
            this.invocable = invocable;
            this.invocationHandler = invocationHandler;
        }

        public Response dispatch(Object resource, ContainerRequest containerRequest) throws ProcessingException {
            try {
                // Call the filter chain for processing
                FusionFilter filter = getFilterChain(resource);
                // The chain runs against the thread's current FusionContext, which is read again
                // below for any response set during the call.
                filter.invoke(FusionContext.getCurrent());
            } catch (WebApplicationException e1) {
                throw e1;
            } catch (Throwable ex) {
                // Other failures return a denial response when one applies; otherwise
                // dispatchFailure throws.
                return CFRestException.dispatchFailure(
                        invocable.getDefinitionMethod().getDeclaredAnnotations(), containerRequest, ex);
            }

            Object  customResponse = FusionContext.getCurrent().getRestCustomResponse();
            Response response = null;
            // Only a Map becomes a Response; any other value, or none, makes dispatch return null.
            if (customResponse instanceof Map) {
                response = CFResponseBuilder.buildResponse((Map)customResponse);
            }
            return response;
        }

        private FusionFilter getFilterChain(Object resource) {
            // Construct the filter chain
            FusionFilter filter = new CFVoidVoidFilter(resource, invocable, invocationHandler);

            // The wrapping matches CFInvoker, except that the application filter receives an empty
            // argument array; MonitoringFilter, added last, is outermost.
            if (resource instanceof CFComponentSkeleton) {
                filter = new ApplicationFilter(filter, 1, resource, invocable.getDefinitionMethod(), new Object[0]);
                if (RequestMonitorFilter.isFilterEnabled()) {
                    filter = new RequestMonitorFilter(filter);
                }
                filter = new MonitoringFilter(filter, "WEB SERVICE REQUEST");
            }

            return filter;
        }
    }

    /**
     * Innermost filter for void methods: it invokes the method with no arguments and stores
     * nothing in the FusionContext.
     */
    public static final class CFVoidVoidFilter extends FusionFilter {

        private Object resource;
        private Invocable invocable;
        private InvocationHandler invoker;

        public CFVoidVoidFilter(Object resource, Invocable invocable, InvocationHandler invoker) {
            // There is no next filter; invoke ends the chain.
            super(null);
            this.resource = resource;
            this.invocable = invocable;
            this.invoker = invoker;
        }

        @Override
        public void invoke(FusionContext context) throws Throwable {
            RestClientVerification.invokeVerified(resource, invocable.getDefinitionMethod(), invoker, new Object[0]);
        }
    }

    /**
     * Set by Jersey injection; create reads every ValueParamProvider from it for methods that take
     * parameters or return a value.
     */
    @Inject
    private InjectionManager injectionManager;

    public ResourceMethodDispatcher create(final Invocable resourceMethod, InvocationHandler invocationHandler) {
        ResourceMethodDispatcher resourceMethodDispatcher = null;

        // Jersey's own handlers are left to the default dispatchers
        if (!resourceMethod.getHandler().getHandlerClass().getName().startsWith("org.glassfish")) {
            // Both conditions must hold; a void method with one query parameter, for example, goes
            // to CFInvoker.
            if (resourceMethod.getResponseType() == Void.TYPE && resourceMethod.getParameters().isEmpty()) {
                resourceMethodDispatcher = new CFVoidVoidMethodInvoker(resourceMethod, invocationHandler);
            } else {
                // Providers are fetched on each call and combined with the method's parameters
                // into per-parameter value factories.
                List<ValueParamProvider> providers = injectionManager.getAllInstances(ValueParamProvider.class);
                resourceMethodDispatcher = new CFInvoker(resourceMethod, invocationHandler, 
                        ParameterValueHelper.createValueProviders(providers, resourceMethod));
            }
        }

        // Null when the handler class belongs to Jersey.
        return resourceMethodDispatcher;
    }

    /**
     * The choice depends only on the handler class, the response type and the parameters, exactly
     * as in the two-argument create.
     */
    public ResourceMethodDispatcher create(final Invocable resourceMethod, InvocationHandler invocationHandler, ConfiguredValidator validator) {
        ResourceMethodDispatcher resourceMethodDispatcher = null;

        if (!resourceMethod.getHandler().getHandlerClass().getName().startsWith("org.glassfish")) {
            if (resourceMethod.getResponseType() == Void.TYPE && resourceMethod.getParameters().isEmpty()) {
                resourceMethodDispatcher = new CFVoidVoidMethodInvoker(resourceMethod, invocationHandler);
            } else {
                List<ValueParamProvider> providers = injectionManager.getAllInstances(ValueParamProvider.class);
                resourceMethodDispatcher = new CFInvoker(resourceMethod, invocationHandler, ParameterValueHelper.createValueProviders(providers, resourceMethod));
            }
        }

        return resourceMethodDispatcher;
    }
}
