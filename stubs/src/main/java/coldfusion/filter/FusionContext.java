package coldfusion.filter;

import coldfusion.runtime.AppHelper;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SecurityTable;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.jsp.PageContext;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the request engine's per-request context, which this project does not rebuild: the
 * request's page context, application, session, cookies and login table, and the REST response a
 * component set. PerRequest, listed in web.xml, gives every request a fresh context.
 */
public class FusionContext {

    private static final ThreadLocal<FusionContext> CURRENT = new ThreadLocal<>();

    private Object restCustomResponse;
    private boolean customRestResponse;

    /** The JSP page context of the request. */
    public PageContext pageContext;
    private String applicationName;
    private String applicationToken;
    private boolean adminAPI;
    private Scope currentSession;
    private Scope applicationScope;
    private Map cookieScope;
    private SecurityTable secureTable;

    /**
     * Makes the current request's context, as the engine does once it has connected the request to
     * its application and session.
     */
    public static FusionContext startRequest(PageContext pageContext, String applicationName, Scope applicationScope,
            Scope session, Map cookies, boolean adminAPI) {
        FusionContext context = new FusionContext();
        context.pageContext = pageContext;
        context.applicationName = applicationName;
        context.applicationToken = applicationName == null ? null : applicationName.toUpperCase();
        context.applicationScope = applicationScope;
        context.currentSession = session;
        context.cookieScope = cookies;
        context.adminAPI = adminAPI;
        CURRENT.set(context);
        return context;
    }

    /** The application the request joined, as the application tag connects it. */
    public void setApplication(String name, Scope scope) {
        applicationName = name;
        applicationToken = name == null ? null : name.toUpperCase();
        applicationScope = scope;
    }

    public void setCurrentSession(Scope session) {
        currentSession = session;
    }

    /** Application events and the request's application helper: this stand-in runs no application events and reads no helper. */
    public void setApplicationEventEnableStatus(boolean enabled) {
    }

    public void setAppHelper(AppHelper helper) {
    }

    /** The path of the page the request runs. */
    public String getPagePath() {
        return pageContext == null ? null : ((jakarta.servlet.http.HttpServletRequest) pageContext.getRequest()).getServletPath();
    }

    public String getApplicationName() {
        return applicationName;
    }

    /** The token that names the application in its cookies: the application name in upper case. */
    public String getApplicationToken() {
        return applicationToken;
    }

    /** True for a call of the administrator API. */
    public boolean isAdminAPI() {
        return adminAPI;
    }

    public Scope getCurrentSession() {
        return currentSession;
    }

    public static Scope getApplicationScope() {
        return getCurrent() == null ? null : getCurrent().applicationScope;
    }

    /** The request's cookies by name, or null outside a request. */
    public static Map getCookieScope() {
        return getCurrent() == null ? null : getCurrent().cookieScope;
    }

    public SecurityTable getSecureTable() {
        return secureTable;
    }

    public void setSecureTable(SecurityTable table) {
        secureTable = table;
    }

    /** The current request's context, or null outside a request. */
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
