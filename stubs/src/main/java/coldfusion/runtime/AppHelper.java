package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.tagext.lang.ApplicationTag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.PageContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the request engine's application helper, which this project does not rebuild: it
 * connects the named application (one ApplicationScope per name in any case, ended when idle longer
 * than its applicationtimeout), applies the tag's settings, sets up the client and session scopes
 * of the request (kept in memory, keyed by the application and the container's session; a session
 * scope idle longer than the sessiontimeout ends), computes the URL token and puts the scopes on
 * the request ("application", "session", "client", "urltoken").
 */
public class AppHelper {

    private static final Map<String, ApplicationScope> APPLICATIONS = new ConcurrentHashMap<>();
    private static final Map<String, SessionScope> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, Scope> CLIENTS = new ConcurrentHashMap<>();
    /** When each application and session scope, by its key, was last used. */
    private static final Map<String, Long> LAST_USE = new ConcurrentHashMap<>();

    private final PageContext pageContext;
    private final Map settings;
    private final FusionContext context;
    private ApplicationScope application;

    public AppHelper(PageContext pageContext, Map settings, FusionContext context) {
        this.pageContext = pageContext;
        this.settings = settings;
        this.context = context;
    }

    private String name() {
        return String.valueOf(settings.get("name"));
    }

    private boolean on(String key) {
        return Boolean.TRUE.equals(settings.get(key));
    }

    /** Records this use of the scope kept under key; false when it was idle longer than timeout seconds. */
    private static boolean inUse(String key, Object timeout) {
        Long last = LAST_USE.put(key, System.currentTimeMillis());
        return last == null || !(timeout instanceof Integer) || System.currentTimeMillis() - last <= (Integer) timeout * 1000L;
    }

    private String sessionId() {
        return ((HttpServletRequest) pageContext.getRequest()).getSession(true).getId();
    }

    public Scope connectApplication() {
        boolean inUse = inUse(name().toUpperCase(), settings.get("applicationtimeout"));
        application = APPLICATIONS.compute(name().toUpperCase(), (k, existing) -> {
            if (existing == null || !inUse) {
                return new ApplicationScope();
            }
            existing.setNew(false);
            return existing;
        });
        pageContext.getRequest().setAttribute("application", application);
        return application;
    }

    public void applyAppSettings(ApplicationScope scope) {
        scope.getApplicationSettingsMap().putAll(settings);
    }

    /** The login storage must be cookie or session, and session storage needs session management. */
    public void ValidateClientAndSession() {
        String storage = String.valueOf(settings.get("loginstorage"));
        if (!storage.equalsIgnoreCase("cookie") && !storage.equalsIgnoreCase("session")) {
            throw new ApplicationTag.InvalidLoginStorage(storage);
        }
        if (storage.equalsIgnoreCase("session") && !on("sessionmanagement")) {
            throw new ApplicationTag.SessionNotEnabled();
        }
    }

    public void setupClientScope() {
        if (on("clientManagement")) {
            pageContext.getRequest().setAttribute("client",
                    CLIENTS.computeIfAbsent(name().toUpperCase() + "/" + sessionId(), k -> new SessionScope(name())));
        }
    }

    /** The session of this application and container session, made on its first request; a no-op scope when session management is off. */
    public void setupSessionScope() {
        Scope session;
        if (on("sessionmanagement")) {
            String key = name().toUpperCase() + "/" + sessionId();
            SessionScope scope = SESSIONS.get(key);
            if (!inUse(key, scope == null ? null : scope.getMaxInactiveInterval()) || scope == null) {
                scope = new SessionScope(name());
                SESSIONS.put(key, scope);
            }
            if (settings.get("sessiontimeout") instanceof Integer timeout) {
                scope.setMaxInactiveInterval(timeout);
                // The container session serves every application of the browser: only ever raised.
                HttpSession container = ((HttpServletRequest) pageContext.getRequest()).getSession();
                if (container.getMaxInactiveInterval() > 0 && container.getMaxInactiveInterval() < timeout) {
                    container.setMaxInactiveInterval(timeout);
                }
            }
            session = scope;
        } else {
            session = new NoOperScope();
        }
        pageContext.getRequest().setAttribute("session", session);
        context.setApplication(name(), application);
        context.setCurrentSession(session);
    }

    public void computeURLToken() {
        pageContext.getRequest().setAttribute("urltoken", "CFID=" + sessionId());
    }

    /** Scopes are protected by the engine's scope machinery, which this stand-in does not have. */
    public static void protectScopes(FusionContext context) {
    }
}
