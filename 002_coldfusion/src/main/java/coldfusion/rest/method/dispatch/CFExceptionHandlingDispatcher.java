/*
 * Runs a REST resource method through the server's filter chain and turns any failure into one of
 * two REST exception types. dispatch builds a chain whose innermost link calls the wrapped Jersey
 * dispatcher, then invokes it with the current FusionContext. On any Throwable it throws
 * CFRestHTTPException when content negotiation against the method's @Produces types selects
 * text/html, and CFRestException otherwise.
 */
package coldfusion.rest.method.dispatch;

import coldfusion.filter.ApplicationFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.MonitoringFilter;
import coldfusion.filter.RequestMonitorFilter;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.server.impl.model.method.dispatch.ResourceJavaMethodDispatcher;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Variant;

public class CFExceptionHandlingDispatcher implements RequestDispatcher {
	private final RequestDispatcher dispatcher;

	public CFExceptionHandlingDispatcher(RequestDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public void dispatch(Object resource, HttpContext context) {
		try {
			FusionFilter invoker = getFilterChain(resource, context);
			FusionContext current = FusionContext.getCurrent();

			invoker.invoke(current);
			return;
		} catch (Throwable e) {
			boolean isHTMLTypeRequested=false;
			// A throwable that has no cause is used as it is.
			Throwable cause = (e.getCause() == null) ? e : e.getCause();

			if (dispatcher instanceof ResourceJavaMethodDispatcher) {
				try {
					// The annotations field is read two superclasses above the dispatcher's class.
					// Any failure in this block is swallowed and leaves the flag false, so
					// CFRestException is thrown. That covers a missing field and a request that
					// matches no variant, where the null variant fails at getMediaType.
					Field declaredField = dispatcher.getClass().getSuperclass().getSuperclass().getDeclaredField("annotations");
					declaredField.setAccessible(true);
					Annotation[] annotations = (Annotation[])declaredField.get(dispatcher);
					
					for (Annotation annotation : annotations) {
						if (annotation.annotationType().equals(Produces.class)) {
							Produces produces = Produces.class.cast(annotation);
							String[] value = produces.value();
							List<MediaType> producedMediaTypes = new ArrayList<MediaType>();
							for(String produce : value){
								producedMediaTypes.add(MediaType.valueOf(produce));
							}
							// add() records the media types as variants before build(). For
							// example, @Produces({"application/json","text/html"}) with a request
							// accepting only text/html selects text/html and sets the flag.
							Variant.VariantListBuilder mediaTypes = Variant.mediaTypes(producedMediaTypes.toArray(new MediaType[0]));
							mediaTypes.add();
							List<Variant> build = mediaTypes.build();
							Variant variant = context.getRequest().selectVariant(build);
							MediaType mediaType = variant.getMediaType();
							if(mediaType.equals(MediaType.TEXT_HTML_TYPE)){
								isHTMLTypeRequested=true;
							}
						}
					}
				}catch (Throwable ex) {
				}
			}

			if(isHTMLTypeRequested){
				throw new CFRestHTTPException(cause);
			}
			else{
				throw new CFRestException(cause);
			}
		}
	}

	/**
	 * The chain is wrapped from the inside out: the method-execution filter first, then
	 * ApplicationFilter, then RequestMonitorFilter only when that filter is enabled, and
	 * MonitoringFilter outermost. Invocation therefore enters MonitoringFilter first.
	 */
	private FusionFilter getFilterChain(Object resource, HttpContext context) {
		FusionFilter filter = new RESTMethodExecutionFilter(dispatcher, resource, context);
		Object chain = (FusionFilter) new ApplicationFilter(filter, 1);
		if (RequestMonitorFilter.isFilterEnabled())
			chain = new RequestMonitorFilter((FusionFilter) chain);
		filter = new MonitoringFilter((FusionFilter) chain, "WEB SERVICE REQUEST");
		return filter;
	}
}
