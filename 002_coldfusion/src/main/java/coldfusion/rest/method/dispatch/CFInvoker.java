/*
 * Jersey dispatcher for resource methods that take parameters or return a value. It resolves the
 * arguments from the request, and for a form-encoded body it swaps in a case-insensitive Form and
 * resolves them again. It then runs a filter chain whose innermost CFExecutionFilter stores the
 * result in the current FusionContext, and turns that stored value into the HTTP response.
 * Failures other than WebApplicationException go to CFRestException.dispatchFailure.
 */
package coldfusion.rest.method.dispatch;

import coldfusion.filter.ApplicationFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.MonitoringFilter;
import coldfusion.filter.RequestMonitorFilter;
import coldfusion.rest.utils.CFResponseBuilder;
import coldfusion.runtime.Cast;
import coldfusion.xml.rpc.CFComponentSkeleton;

import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.InvocationHandler;
import java.util.List;
import java.util.Map;

import org.glassfish.jersey.internal.util.collection.StringKeyIgnoreCaseMultivaluedMap;
import org.glassfish.jersey.message.internal.MediaTypes;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.model.Invocable;
import org.glassfish.jersey.server.spi.internal.ParamValueFactoryWithSource;
import org.glassfish.jersey.server.spi.internal.ParameterValueHelper;
import org.glassfish.jersey.server.spi.internal.ResourceMethodDispatcher;

public class CFInvoker implements ResourceMethodDispatcher {

    /**
     * Value factories for the method's parameters; getParameterValues turns them into the argument
     * array for one request.
     */
    private final List<ParamValueFactoryWithSource<?>> paramProviders;
    Invocable invocable;
    InvocationHandler invocationHandler;

    public CFInvoker(Invocable invocable, InvocationHandler invocationHandler, List<ParamValueFactoryWithSource<?>> paramProviders) {
        this.invocable = invocable;
        this.invocationHandler = invocationHandler;
        this.paramProviders = paramProviders;
    }

    public Response dispatch(Object resource, ContainerRequest request) throws ProcessingException {

        try {
            Object[] params = ParameterValueHelper.getParameterValues(paramProviders, request);
            if (MediaTypes.typeEqual(MediaType.APPLICATION_FORM_URLENCODED_TYPE, request.getMediaType())) {
                // The decoded-form property is checked before the raw one; when neither is set, no
                // Form is replaced, but the arguments are still resolved a second time.
                String propName = null;
                if (request.getProperty("jersey.config.server.representation.decoded.form") != null) { // Server has decoded the form, replace the Form with case insensitive one
                    propName = "jersey.config.server.representation.decoded.form";
                } else if (request.getProperty("jersey.config.server.representation.form") != null) {
                    propName = "jersey.config.server.representation.form";
                }
                if (propName != null) {
                    Form form = (Form) request.getProperty(propName);
                    // Copying the form into a case-insensitive multimap lets a field sent as
                    // USERNAME bind to a parameter declared as username, once the arguments are
                    // resolved again below.
                    StringKeyIgnoreCaseMultivaluedMap<String> caseInsensitiveParameters = new StringKeyIgnoreCaseMultivaluedMap<String>();
                    caseInsensitiveParameters.putAll(form.asMap());
                    request.setProperty(propName, new Form(caseInsensitiveParameters));
                }
                params = ParameterValueHelper.getParameterValues(paramProviders, request);
            }

            // Call the filter chain for processing
            FusionFilter filter = getFilterChain(resource, params);
            // The chain runs against the thread's current FusionContext, where the innermost
            // filter leaves the method's result for the steps below.
            filter.invoke(FusionContext.getCurrent());

        } catch (WebApplicationException e1) {
            throw e1;

        } catch (Throwable ex) {
            // Any other failure either returns a denial response or is thrown again as a REST
            // exception chosen from the method's annotations and the request.
            return CFRestException.dispatchFailure(
                    invocable.getDefinitionMethod().getDeclaredAnnotations(), request, ex);
        }

        Object customResponse = FusionContext.getCurrent().getRestCustomResponse();
        // The order is: a custom-response flag with a value builds the response from a Map; any
        // other value is returned directly if it is already a Response, or otherwise sent as a 200
        // entity; no value gives 204 No Content.
        if (FusionContext.getCurrent().isCustomRestResponse() && null != customResponse) {
            return CFResponseBuilder.buildResponse((Map) customResponse);
        } else if (null != customResponse) {
            if (customResponse instanceof Response) {
                return Response.class.cast(customResponse);
            } else {
                return Response.ok().entity(customResponse).build();
            }
        }
        return Response.noContent().build();
    }

    private FusionFilter getFilterChain(Object resource, Object[] params) {
        // Construct the filter chain
        FusionFilter filter = new CFExecutionFilter(resource, params, invocationHandler,
                invocable.getDefinitionMethod());
        // Component-backed resources get application, optional request-monitoring and monitoring
        // wrappers. Each wrapper encloses the one before it, so MonitoringFilter is outermost; any
        // other resource runs the execution filter alone.
        if (resource instanceof CFComponentSkeleton) {
            filter = new ApplicationFilter(filter, 1, resource,
                    invocable.getDefinitionMethod(), params);

            if (RequestMonitorFilter.isFilterEnabled()) {
                filter = new RequestMonitorFilter(filter);
            }

            filter = new MonitoringFilter(filter, "WEB SERVICE REQUEST");
        }

        return filter;
    }

    /**
     * Reads a STATUS entry from a map response. It falls back to 200 when the value is not a Map,
     * has no STATUS key, or the cast to int throws; a map without STATUS, for example, yields 200.
     */
    protected int getErrorStatusCodeFromResponse(Object customResponse) {
        int statusCode = 200;

        if (customResponse instanceof Map) {
            Object statusObj = ((Map<?,?>)customResponse).get("STATUS");
            if (statusObj != null) {
                try {
                    statusCode = Cast._int(statusObj);
                }
                catch(Exception ex) {
                    statusCode = 200;
                }
            }
        }

        return statusCode;
    }
}
