/*
 * Singleton registry that maps login keys to SecurityTable objects and runs a scheduler-driven
 * sweep that drops expired tables. Requests carry the key either in a per-application cookie named
 * CFAUTHORIZATION_ followed by the application token, or in a session variable of that same name
 * when the application stores login credentials in the session. getSecurity checks each pooled key
 * with the security service, which may drop the key or return a renewed one. A renewed key is
 * written back to the session or the cookie, and the table's last-access time is refreshed. logout
 * tells the security service, removes the pool entry, and expires both the cookie and the session
 * variable.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceFactory;
import coldfusion.wddx.Base64Encoder;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.PageContext;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class SecurityScopeTracker {
    /**
     * Created when the class loads; the constructor schedules the first cleanup sweep at that
     * moment.
     */
    private static SecurityScopeTracker instance = new SecurityScopeTracker();
    private SecurityCleanUpAgent msecurityCleanUpAgent;
    private SchedulerService mScheduler;
    /**
     * In milliseconds. It is read each time a sweep is scheduled, so a change applies from the
     * next scheduling.
     */
    public int mSweepInterval = 10*1000;
    /**
     * Shared by all requests and by the sweep; the Hashtable synchronizes each individual call.
     */
    private Hashtable<String, SecurityTable> msecurityPool = new Hashtable<String, SecurityTable>();

    /**
     * Prefix of the page-context attribute name under which setSecurityCookie stores the outgoing
     * cookie.
     */
    public static final String SCOPED_SECURE_COOKIE_NAME = "COOKIE.CFAUTHORIZATION";
    public static final String SECURE_COOKIE_NAME = "CFAUTHORIZATION";
    public static final String APPLICATION_TOKEN = "_CFMX_AUTH_APPLICATION_TOKEN";
    public static final String SECURE_TABLE_NAME = "_CFMX_AUTH_";

    private SecurityScopeTracker() {
        msecurityCleanUpAgent = new SecurityCleanUpAgent();
        mScheduler = ServiceFactory.getSchedulerService();
        mScheduler.schedule(msecurityCleanUpAgent, System.currentTimeMillis()
                + mSweepInterval);
    }

    public static SecurityScopeTracker getInstance() {
        return instance;
    }

    /**
     * True only when the session is a real SessionScope and the application scope is an
     * ApplicationScope with credential storage in session enabled.
     */
    private boolean storeSecurityKeyInSession(PageContext pageContext,
            Scope _sessionScope) {
        Scope _applicationScope = FusionContext.getApplicationScope();
        boolean rc = false;
        if (_sessionScope instanceof SessionScope
                && _applicationScope instanceof ApplicationScope
                && ((ApplicationScope) _applicationScope)
                        .getStoreloginCredentialInSession()) {
            rc = true;
        }
        return rc;
    }

    public SecurityTable getSecurity(String key) {
        SecurityTable retval = msecurityPool.get(key);
        if (retval == null)
            return retval;

        // A null result drops the table from the pool and returns null; a different string is
        // handled as a renewed key.
        String returnKey = ServiceFactory.getSecurityService()
                .verifyAuth(key);
        if (returnKey == null) {
            msecurityPool.remove(key); 
            retval = null;
        } else if (!returnKey.equals(key)) {
            // The key was renewed: store the new one in the session when login
            // credentials are kept there, otherwise in the security cookie.
            FusionContext fContext = FusionContext.getCurrent();
            PageContext pageContext = fContext.pageContext;
            Scope _sessionScope = fContext.getCurrentSession();
            if (storeSecurityKeyInSession(pageContext, _sessionScope)) {
                _sessionScope.put(getAppSecureCookieName(), returnKey);
                // setMaxInactiveInterval takes seconds, so the table outlives the session by one
                // second; a session interval of 1800 gives 1801 seconds.
                retval
                        .setMaxInactiveInterval(((SessionScope) _sessionScope)
                                .getMaxInactiveInterval() + 1L);
            } else {
                Cookie cook = createSecurityCookie(pageContext, returnKey);
                setSecurityCookie(pageContext, cook);
            }
        }
        // Resets the idle clock, so expired() measures from this access and the sweep keeps a
        // table that is in use.
        if (retval != null)
            retval.setLastAccess(new java.util.Date());

        return retval;
    }

    public int getSecurityScopeCount() {
        return msecurityPool.size();
    }

    /**
     * Looks up the key from the cookie scope only; with no cookie this returns null without
     * consulting the session.
     */
    public SecurityTable getSecurity(PageContext ctx) {
        // Fetch the security cookie
        String cook = getKey(ctx);
        if (cook == null)
            return null;
        return getSecurity(cook);

    }

    /**
     * Admin API requests clear the service-level authentication only. Other requests find the key
     * in the cookie, or else in the session, and end the login.
     */
    public void logout(PageContext context, String session) {
        FusionContext ctx = FusionContext.getCurrent();
        if (ctx.isAdminAPI()) {
			ServiceFactory.getSecurityService().removeAuthenticated();
        } else {
            String key = getKey(context);
            if (key == null) {
                Scope sessionScope = ctx.getCurrentSession();
                if (sessionScope instanceof SessionScope) {
                    key = (String) sessionScope.get(getAppSecureCookieName());
                }
            }
            if (key != null) {
                ServiceFactory.getSecurityService().processLogoutAuth(key, session);
                SecurityTable sTab = msecurityPool.get(key);
                if (sTab == null) {
                }
                // With "others", only the security service is told; this pool entry and the cookie
                // stay. When a key is found, session must be non-null, or this call throws.
                if (!session.equalsIgnoreCase("others")) {
                    msecurityPool.remove(key);
                    finishLogoutProcesss(context, key);
                }
            } else {
                // Even with no key anywhere, the request's secure table is cleared and the cookie
                // is expired.
                finishLogoutProcesss(context, key);
            }
        }
    }

    /**
     * The key parameter is overwritten by the session value, so the session-held key and its pool
     * entry are removed whatever key was passed in.
     */
    private void finishLogoutProcesss(PageContext context, String key) {
        FusionContext.getCurrent().setSecureTable(null);
        Cookie cookie = createSecurityCookie(context, "");
        // Max age 0 makes the browser delete the cookie; the empty token carries no credential.
        cookie.setMaxAge(0);
        setSecurityCookie(context, cookie);
        Scope sessionScope = FusionContext.getCurrent().getCurrentSession();
        if (sessionScope instanceof SessionScope) {
            key = (String) sessionScope.get(getAppSecureCookieName());
            if (key != null) {
                sessionScope.remove(getAppSecureCookieName());
                msecurityPool.remove(key);
            }
        }
    }

    public String getKey(PageContext ctx) {
        String cook = getSecurityCookie(ctx);
        return cook;
    }

    /**
     * Null keys or tables are ignored, since Hashtable would throw on them.
     */
    public void setSecurity(String key, SecurityTable sMap) {
        if (key != null && sMap != null)
            msecurityPool.put(key, sMap);
    }

    public SecurityTable removeSecurity(String key) {
        if (key != null) {
            return msecurityPool.remove(key);
        }
        return null;

    }

    public Enumeration<String> getSecurityKeys() {
        return msecurityPool.keys();
    }

    public SecurityTable getSecurityTable(String key) {
        if (key != null) {
            return msecurityPool.get(key);
        }
        return null;

    }

    /**
     * Store the security table of the old key under the new key (if not already present).
     */
    public void copySecurityTableIfAbsent(String oldKey, String newKey) {
        // An entry already stored under newKey wins and is never replaced.
        if (oldKey != null && newKey != null) {
            SecurityTable sTab = getSecurityTable(newKey);
            if (sTab == null) {

                sTab = getSecurityTable(oldKey);
                if (sTab != null) {
                    setSecurity(newKey, sTab);

                }

            }
        }
    }

    public static String getSecurityCookie(PageContext context) {
        Map cookieScope = FusionContext.getCookieScope();
        if (cookieScope == null) {
            return null;
        }

        // The name depends on the current application token, so each application reads only its
        // own cookie.
        String authCookie = (String) cookieScope
                .get(getAppSecureCookieName());
        authCookie = Base64Encoder.fixPadding(authCookie);
        return authCookie;
    }

    public static void setSecurityCookie(PageContext context, Cookie cook) {

        // The cookie is not built here; it is stored as a page-context attribute under the scoped
        // name.
        context.setAttribute(getScopedAppSecureCookieName(), cook);
    }

    /**
     * The cookie path is the context path ending in a slash: "/app" becomes "/app/", an empty path
     * becomes "/", and "/" stays "/".
     */
    public static Cookie createSecurityCookie(PageContext context, String token) {
        CFCookie cook = CFCookie.createStateCookie(getAppSecureCookieName(),
                token, "");
        String path = ((HttpServletRequest) context.getRequest())
                .getContextPath();
        if (path != null) {
            if (path.equals("") || !path.endsWith("/"))
                path = path + "/";
            cook.setPath(path);
        }
        return cook;
    }

    public static String getAppSecureCookieName() {

        // For an application token of X this yields CFAUTHORIZATION_X.
        StringBuilder buf = new StringBuilder(SECURE_COOKIE_NAME);
        buf.append("_");
        buf.append(FusionContext.getCurrent().getApplicationToken());
        return buf.toString();
    }

    public static String getScopedAppSecureCookieName() {
        // For an application token of X this yields COOKIE.CFAUTHORIZATION_X.
        StringBuilder buf = new StringBuilder(SCOPED_SECURE_COOKIE_NAME);
        buf.append("_");
        buf.append(FusionContext.getCurrent().getApplicationToken());
        return buf.toString();

    }

    // Removes expired security tables and schedules the next sweep
    public void cleanUp() {
        // Hashtable.keys is not fail-fast, so removing entries during this loop is allowed; a key
        // that a request removed after it was listed has no table left.
        Enumeration<String> e = msecurityPool.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            SecurityTable s = msecurityPool.get(key);
            // The table's own cleanUp runs before its pool entry is removed.
            if (s != null && s.expired()) {
                s.cleanUp();
                msecurityPool.remove(key);
            }
        }
        // Each sweep schedules the next one, so sweeps recur mSweepInterval milliseconds after the
        // previous sweep ends.
        mScheduler.schedule(msecurityCleanUpAgent, System.currentTimeMillis()
                + mSweepInterval);
    }

    public SecurityTable getSecurityTableFromSession(PageContext pageContext) {
        Scope _sessionScope = FusionContext.getCurrent().getCurrentSession();
        // No session, or a NoOperScope session, means there is no session-held key to look up.
        if (_sessionScope == null || _sessionScope instanceof NoOperScope)
            return null;
        String key = (String) _sessionScope.get(getAppSecureCookieName());
        if (key != null) {
            // Goes through getSecurity, so the key is verified, may be renewed, and the table's
            // access time is refreshed.
            return getInstance().getSecurity(key);
        }

        return null;
    }
}
