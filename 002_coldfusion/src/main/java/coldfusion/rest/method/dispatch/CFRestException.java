/*
 * Converts failures during REST dispatch into exceptions. dispatchFailure first returns a denial
 * response from RestClientVerification when one exists; otherwise it, like handleException, throws
 * what toRestException builds. That builder unwraps one level of cause. It picks
 * CFRestHTTPException when HTML is the negotiated output or the developer debugging profile is on,
 * and CFRestException otherwise.
 */
package coldfusion.rest.method.dispatch;

import coldfusion.runtime.CFRestHTTPException;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;

import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Variant;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import org.glassfish.jersey.server.ContainerRequest;

public class CFRestException extends WebApplicationException {
    public CFRestException(Throwable cause) {
        super(cause);
    }

    /**
     * The return type lets a denial response through; every other path throws.
     */
    static Response dispatchFailure(Annotation[] annotations, ContainerRequest context, Throwable e) {
        Response denied = RestClientVerification.denialResponse(e);
        if (denied != null) {
            return denied;
        }
        throw toRestException(annotations, context, e);
    }

    public static void handleException(Annotation[] annotations, ContainerRequest context, Throwable e) {
        throw toRestException(annotations, context, e);
    }

    private static RuntimeException toRestException(Annotation[] annotations, ContainerRequest context, Throwable e) {
        // Only one level is unwrapped: a wrapper whose cause is an IOException yields the
        // IOException, and an exception without a cause is used as is.
        Throwable cause = (e.getCause() == null) ? e : e.getCause();
        boolean isHTMLTypeRequested = false;

        // With null annotations, negotiation is skipped and only the debugging check below can
        // select HTML.
        if (null != annotations) {
            boolean foundProducesAnnotation = false;

            for (Annotation annotation : annotations) {
                if (annotation.annotationType().equals(Produces.class)) {
                    foundProducesAnnotation = true;

                    Produces produces = Produces.class.cast(annotation);
                    String[] value = produces.value();

                    List<MediaType> producedMediaTypes = new ArrayList<>();
                    for (String produce : value) {
                        producedMediaTypes.add(MediaType.valueOf(produce));
                    }

                    // One variant is built per @Produces type and the request's Accept header
                    // picks one; HTML is chosen only when that pick is exactly text/html.
                    Variant.VariantListBuilder mediaTypes = Variant.mediaTypes(producedMediaTypes.toArray(new MediaType[]{ }));
                    mediaTypes.add();
                    List<Variant> build = mediaTypes.build();
                    Variant variant = context.selectVariant(build);
                    MediaType mediaType = variant.getMediaType();

                    if (mediaType.equals(MediaType.TEXT_HTML_TYPE)) {
                        isHTMLTypeRequested = true;
                    }
                }
            }

            /* Without a @Produces annotation, figure out the media type from the Accept header */
            if (!foundProducesAnnotation) {
                List<MediaType> acceptableMediaTypes = context.getAcceptableMediaTypes();
                if (acceptableMediaTypes != null) {
                    // Only an Accept list consisting solely of text/html counts, so "text/html,
                    // application/json" stays non-HTML.
                    if ((acceptableMediaTypes.size() == 1) && (acceptableMediaTypes.get(0).equals(MediaType.TEXT_HTML_TYPE))) {
                        isHTMLTypeRequested = true;
                    }
                }
            }
        }

        DebuggingService debuggingService = ServiceFactory.getDebuggingService();
        boolean isDevProfilenable = ((debuggingService != null) && debuggingService.isDeveloperEnabled());
        // With the developer profile on, any Exception (not an Error) is reported as HTML
        // regardless of negotiation.
        if ((e instanceof Exception) && (isDevProfilenable)) {
            isHTMLTypeRequested = true;
        }

        if (isHTMLTypeRequested) {
            return new CFRestHTTPException(cause);
        } else {
            return new CFRestException(cause);
        }
    }
}
