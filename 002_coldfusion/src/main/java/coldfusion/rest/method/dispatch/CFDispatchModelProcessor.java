package coldfusion.rest.method.dispatch;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.glassfish.jersey.internal.inject.InjectionManager;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.model.Invocable;
import org.glassfish.jersey.server.model.ModelProcessor;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.server.model.ResourceModel;
import org.glassfish.jersey.server.spi.internal.ResourceMethodDispatcher;

/**
 * Hands the application's resource methods to CFVoidVoidDispatchProvider. Jersey 3 builds its
 * method dispatchers from a fixed list and does not look up registered dispatcher providers, so
 * each resource method is rebuilt to run through the dispatcher that provider creates for it.
 */
@Provider
public class CFDispatchModelProcessor implements ModelProcessor {

    /** Calls the resource method, passing on what the method itself threw. */
    private static final InvocationHandler INVOKE = (target, method, args) -> {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    };

    /** The method Jersey calls in place of the resource's own: {@link Dispatch#dispatch}. */
    private static final Method DISPATCH;

    static {
        try {
            DISPATCH = Dispatch.class.getMethod("dispatch", ContainerRequest.class);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Inject
    private InjectionManager injectionManager;

    @Override
    public ResourceModel processResourceModel(ResourceModel model, Configuration configuration) {
        CFVoidVoidDispatchProvider provider = new CFVoidVoidDispatchProvider();
        injectionManager.inject(provider);
        ResourceModel.Builder builder = new ResourceModel.Builder(false);
        for (Resource resource : model.getResources()) {
            builder.addResource(dispatched(resource, provider));
        }
        return builder.build();
    }

    @Override
    public ResourceModel processSubResource(ResourceModel model, Configuration configuration) {
        return model;
    }

    private Resource dispatched(Resource resource, CFVoidVoidDispatchProvider provider) {
        Resource.Builder builder = Resource.builder(resource);
        for (ResourceMethod method : resource.getResourceMethods()) {
            Invocable invocable = method.getInvocable();
            ResourceMethodDispatcher dispatcher = provider.create(invocable, INVOKE, null);
            if (dispatcher != null) {
                builder.updateMethod(method).handledBy(new Dispatch(dispatcher, invocable), DISPATCH).handlingMethod(DISPATCH);
            }
        }
        for (Resource child : resource.getChildResources()) {
            builder.replaceChildResource(child, dispatched(child, provider));
        }
        return builder.build();
    }

    /** Runs one resource method's requests through its dispatcher, on the resource instance. */
    public final class Dispatch {
        private final ResourceMethodDispatcher dispatcher;
        private final Invocable invocable;

        Dispatch(ResourceMethodDispatcher dispatcher, Invocable invocable) {
            this.dispatcher = dispatcher;
            this.invocable = invocable;
        }

        public Response dispatch(@Context ContainerRequest request) {
            return dispatcher.dispatch(invocable.getHandler().getInstance(injectionManager), request);
        }
    }
}
