package coldfusion.filter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

/**
 * Stand-in for the request engine's per-request context, which this project does not rebuild: it
 * holds the REST response a component set. PerRequest, listed in web.xml, gives every request a
 * fresh context.
 */
public class FusionContext {

    private static final ThreadLocal<FusionContext> CURRENT = ThreadLocal.withInitial(FusionContext::new);

    private Object restCustomResponse;
    private boolean customRestResponse;

    public static FusionContext getCurrent() {
        return CURRENT.get();
    }

    public Object getRestCustomResponse() {
        return restCustomResponse;
    }

    public void setRestCustomResponse(Object response) {
        this.restCustomResponse = response;
    }

    /** True once the component itself set the response, which then wins over the returned value. */
    public boolean isCustomRestResponse() {
        return customRestResponse;
    }

    /** A new context for each request, dropped when the request ends. */
    public static class PerRequest implements Filter {
        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            CURRENT.set(new FusionContext());
            try {
                chain.doFilter(request, response);
            } finally {
                CURRENT.remove();
            }
        }
    }
}
