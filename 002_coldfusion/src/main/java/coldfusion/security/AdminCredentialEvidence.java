package coldfusion.security;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.SecurityTable;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Records recent logins and compares them with the credentials that later
 * make an admin context.
 */
public final class AdminCredentialEvidence {

    /**
     * The kinds of login a recorded entry can come from.
     */
    enum Kind { PASSWORD, LDAP, CLIENT_CERT, SAML }

    /** A login event that can be claimed by one following admin context. */
    static final class Entry {
        final Kind kind;
        final String principal;
        final Set<String> groups;
        /**
         * Held weakly so an entry never keeps a finished request context reachable. A cleared
         * reference yields null, which never equals a non-null context.
         */
        private final WeakReference<FusionContext> owner;
        private final long createdMillis;

        Entry(Kind kind, String principal, Collection<?> groups,
                FusionContext owner, long createdMillis) {
            this.kind = kind;
            this.principal = principal;
            this.groups = AdminCredentialEvidence.lowerCase(groups);
            this.owner = new WeakReference<>(owner);
            this.createdMillis = createdMillis;
        }

        /**
         * Usable only by the very same context object (identity, not equals) and for at most
         * MAX_AGE_MILLIS after recording. A null context can use nothing.
         */
        boolean isUsableBy(FusionContext ctx, long now) {
            return ctx != null
                    && owner.get() == ctx
                    && now - createdMillis <= MAX_AGE_MILLIS;
        }

        /**
         * Case-insensitive. An entry with a null principal never matches.
         */
        boolean matches(String candidate) {
            return principal != null && principal.equalsIgnoreCase(candidate);
        }
    }

    /**
     * Separates a principal from claimed groups, e.g. "alice::|::ops::|::dev" is principal "alice"
     * with groups ops and dev.
     */
    static final String GROUP_DELIMITER = "::|::";
    static final String ADMIN_APPLICATION = "cfadmin";
    static final String ROLE_ADMIN = "admin";
    static final String ROLE_ADMIN_DEFAULT = "coldfusion.admindefault";
    static final String ROLE_PREFIX_CFADMIN = "cfadmin";
    static final String ROLE_PREFIX_COLDFUSION = "coldfusion.";
    /**
     * At most this many entries are kept per thread.
     */
    static final int MAX_ENTRIES = 8;
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes. The long suffix keeps the arithmetic in long.
     */
    static final long MAX_AGE_MILLIS = 5 * 60 * 1000L;

    /**
     * Per thread, not per request. The owner check in Entry keeps evidence left on a reused thread
     * from serving another context. clear() drops it entirely.
     */
    private static final ThreadLocal<Deque<Entry>> EVIDENCE = new ThreadLocal<>();

    private AdminCredentialEvidence() {
    }

    /**
     * Remember a login for the current request context. Nothing is recorded
     * when there is no current context.
     */
    static void record(Kind kind, String principal, Collection<?> groups) {
        // Without a context no entry could ever be usable, so nothing is stored.
        FusionContext ctx = FusionContext.getCurrent();
        if (ctx == null)
            return;
        long now = System.currentTimeMillis();
        Deque<Entry> entries = EVIDENCE.get();
        if (entries == null) {
            entries = new ArrayDeque<>(2);
            EVIDENCE.set(entries);
        }
        // Prune before the size check so the cap counts only entries still usable by this context.
        entries.removeIf(e -> !e.isUsableBy(ctx, now));
        // Keep the newest entries.
        if (entries.size() >= MAX_ENTRIES) {
            // Entries are appended at the tail, so the head is the oldest and is the one dropped.
            entries.removeFirst();
        }
        entries.addLast(new Entry(kind, principal, groups, ctx, now));
    }

    /**
     * Populate evidence from a completed SAML response. Records nothing unless
     * the response is authenticated and carries a subject.
     */
    public static void recordAdminSamlResponse(Map<?, ?> samlResponse,
            Map<?, ?> adminSamlConfig) {
        // isTrue accepts Boolean true or the string "true" in any case. Anything else records
        // nothing.
        if (samlResponse == null
                || !isTrue(samlResponse.get("AUTHENTICATED"))) {
            return;
        }
        Object subject = samlResponse.get("NAMEID");
        if (subject == null || subject.toString().isEmpty()) {
            return;
        }
        List<Object> groups = new ArrayList<>();
        // The config's groupName names the response attribute that holds the groups.
        Object groupAttr = adminSamlConfig == null ? null
                : adminSamlConfig.get("groupName");
        Object attributes = samlResponse.get("ATTRIBUTES");
        // Groups are taken only from a Collection or an array value. Any other value type, or a
        // missing attribute, records the login with no groups.
        if (groupAttr != null && attributes instanceof Map) {
            Object values = ((Map<?, ?>) attributes).get(groupAttr);
            if (values instanceof Collection) {
                groups.addAll((Collection<?>) values);
            } else if (values instanceof Object[]) {
                Collections.addAll(groups, (Object[]) values);
            }
        }
        record(Kind.SAML, subject.toString(), groups);
    }

    /** Forget any evidence for the current thread. */
    public static void clear() {
        EVIDENCE.remove();
    }

    /**
     * Decide whether matching evidence justifies ADMIN provenance. Runtime
     * errors or a missing security service return NONE.
     */
    public static SecurityTable.Provenance decideAndConsume(String userName,
            List<?> newRoles) {
        // Returns before touching the security service when there is nothing to match.
        Deque<Entry> entries = EVIDENCE.get();
        if (entries == null || entries.isEmpty())
            return SecurityTable.Provenance.NONE;
        // May be null. Then no entry is usable, and the loop below removes them all.
        FusionContext ctx = FusionContext.getCurrent();
        SecurityService security;
        try {
            security = ServiceFactory.getSecurityService();
        } catch (ServiceFactory.ServiceNotAvailableException e) {
            CFLogs.SECURITY_LOG.warn(
                    "Security service unavailable; login identity not trusted");
            return SecurityTable.Provenance.NONE;
        }
        String principal = principalOf(userName, security);
        long now = System.currentTimeMillis();
        List<Entry> matching = new ArrayList<>(2);
        // Every stale entry is removed, and every matching entry is consumed even when the
        // decision below comes out NONE.
        Iterator<Entry> it = entries.iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            if (!entry.isUsableBy(ctx, now)) {
                it.remove();
                continue;
            }
            if (entry.matches(principal)) {
                matching.add(entry);
                // Evidence is one-use.
                it.remove();
            }
        }
        // No warning here. A login with no matching evidence is not reported as a mismatch.
        if (matching.isEmpty())
            return SecurityTable.Provenance.NONE;
        SecurityTable.Provenance provenance;
        // The entries are already consumed, so a failure here still uses them up.
        try {
            provenance = decide(matching, principal, claimedGroupsOf(userName),
                    newRoles, security);
        } catch (RuntimeException e) {
            CFLogs.SECURITY_LOG.warn("Could not verify the roles of login identity \""
                    + sanitize(userName) + "\"", e);
            return SecurityTable.Provenance.NONE;
        }
        if (provenance == SecurityTable.Provenance.NONE) {
            CFLogs.SECURITY_LOG.warn(RB.getString(AdminCredentialEvidence.class,
                    "AdminCredentialMismatch", sanitize(userName)));
        }
        return provenance;
    }

    /**
     * The decision itself. It reads no ThreadLocal state; the given entries
     * already match the principal.
     */
    static SecurityTable.Provenance decide(List<Entry> matchedByPrincipal,
            String principal, List<String> claimedGroups, List<?> newRoles,
            SecurityService security) {
        // Groups from all matching logins are pooled.
        Set<String> verified = new HashSet<>();
        for (Entry entry : matchedByPrincipal) {
            verified.addAll(entry.groups);
        }
        // A user::|::group identity is honored only when every claimed group
        // was part of the recorded login.
        for (String group : claimedGroups) {
            // Both sides use Locale.ROOT lowercase, so a claimed "Ops" matches a recorded "OPS".
            if (!verified.contains(group.toLowerCase(Locale.ROOT))) {
                return SecurityTable.Provenance.NONE;
            }
        }
        // Case-insensitive. A null root admin id never matches.
        boolean rootAdmin = principal.equalsIgnoreCase(
                security.getRootAdminUserId());
        // The root admin is never treated as an ordinary authorized user, so its own roles are not
        // read.
        boolean userAuthorized = !rootAdmin
                && security.isAuthorizedUser(principal);
        List<String> authorizedGroups = new ArrayList<>();
        for (String group : claimedGroups) {
            if (security.isAuthorizedUser(group)) {
                authorizedGroups.add(group);
            }
        }
        // At least one of root admin, the user itself or a claimed group must be an authorized
        // user.
        if (!rootAdmin && !userAuthorized && authorizedGroups.isEmpty()) {
            return SecurityTable.Provenance.NONE;
        }
        // The root administrator needs no further role check.
        if (rootAdmin) {
            return SecurityTable.Provenance.ADMIN;
        }
        // Filled on first need, so the security service is asked for roles only when a role needs
        // a grant.
        Set<String> allowedRoles = null;
        for (Object role : newRoles == null
                ? Collections.<Object>emptyList() : newRoles) {
            // A null role is checked as the empty string, which is never sensitive.
            String requestedRole = role == null ? "" : role.toString();
            // The role is checked in both its default-locale and Locale.ROOT lowercase forms, and
            // each sensitive form must pass separately. Where the two locales lowercase
            // differently, a role cannot pass on the spelling that happens to be granted.
            String normalized = storedKey(requestedRole).trim();
            String lower = requestedRole.trim().toLowerCase(Locale.ROOT);
            // Sensitive roles beyond the base admin roles must be granted to
            // the user or to one of its authorized groups.
            for (String candidate : new String[] { normalized, lower }) {
                if (!isSensitiveRole(candidate))
                    continue;
                // Only sensitive roles that are not base roles reach the grant check. That means
                // coldfusion.* roles other than coldfusion.admindefault.
                if (isBaseAdminRole(candidate))
                    continue;
                if (allowedRoles == null) {
                    allowedRoles = grantedRoles(principal, userAuthorized,
                            authorizedGroups, security);
                }
                if (!allowedRoles.contains(candidate)) {
                    return SecurityTable.Provenance.NONE;
                }
            }
        }
        return SecurityTable.Provenance.ADMIN;
    }

    /**
     * The user's own roles count only when the user itself is authorized. Claimed groups count
     * only if authorized.
     */
    private static Set<String> grantedRoles(String principal,
            boolean userAuthorized, List<String> authorizedGroups,
            SecurityService security) {
        Set<String> roles = new HashSet<>();
        if (userAuthorized) {
            addRoles(roles, principal, security);
        }
        for (String group : authorizedGroups) {
            addRoles(roles, group, security);
        }
        return roles;
    }

    private static void addRoles(Set<String> roles, String account,
            SecurityService security) {
        try {
            // A null role list adds nothing.
            List<?> granted = security.getRoles(account);
            if (granted == null)
                return;
            for (Object r : granted) {
                if (r != null) {
                    // Trimmed before lowercasing, matching how requested roles are trimmed.
                    String g = r.toString().trim();
                    roles.add(g.toLowerCase(Locale.ROOT));
                    // Also add the default-locale lowercase form, so both
                    // spellings of each granted role enter the set.
                    roles.add(storedKey(g));
                }
            }
        } catch (SecurityManager.AuthorizedUserNotFound e) {
            // Only a missing account is tolerated. Other runtime errors reach decideAndConsume,
            // which returns NONE.
            CFLogs.SECURITY_LOG.debug("No roles for removed user "
                            + sanitize(account));
        }
    }

    /** Normalize a role for set membership using the default locale. */
    static String storedKey(String role) {
        // Result depends on the JVM default locale and is not trimmed.
        return role.toLowerCase(Locale.getDefault());
    }

    /**
     * Whether the requested role name is an administrator role: one starting
     * with cfadmin or coldfusion., or the admin role itself.
     */
    static boolean isSensitiveRole(String requestedRole) {
        String role = requestedRole.toLowerCase(Locale.ROOT);
        // Prefix match, so "cfadministrator" is sensitive. "admin" matches only exactly, so
        // "administrator" is not.
        return role.startsWith(ROLE_PREFIX_CFADMIN)
                || role.startsWith(ROLE_PREFIX_COLDFUSION)
                || role.equals(ROLE_ADMIN);
    }

    /** The base administrator roles never require a grant proof. */
    private static boolean isBaseAdminRole(String requestedRole) {
        // "admin" is both sensitive and base, so it never needs a grant.
        String role = requestedRole.toLowerCase(Locale.ROOT);
        // cfadmin* prefixes, admin, and the ColdFusion default
        // administrator role.
        return role.startsWith(ROLE_PREFIX_CFADMIN)
                || role.equals(ROLE_ADMIN)
                || role.equals(ROLE_ADMIN_DEFAULT);
    }

    /**
     * The principal portion of a login name. A blank user name, when admin
     * user ids are not required, stands for the configured root admin user id.
     */
    static String principalOf(String userName, SecurityService security) {
        String value = userName == null ? "" : userName;
        // "alice::|::ops" gives "alice". "::|::ops" gives "", which maps to the root admin id
        // below.
        int stop = value.indexOf(GROUP_DELIMITER);
        String principal = stop < 0 ? value : value.substring(0, stop);
        // A blank principal stands for the root admin only when admin user ids are not required. A
        // null root id becomes "".
        if (principal.isEmpty() && !security.isAdminUserIdRequired()) {
            String root = security.getRootAdminUserId();
            return root == null ? "" : root;
        }
        return principal;
    }

    /**
     * Group names in the group delimiter syntax
     * user::|::group1::|::group2. Empty group names are skipped.
     */
    static List<String> claimedGroupsOf(String userName) {
        // "alice::|::ops::|::::|::dev" gives [ops, dev]. Groups are neither trimmed nor lowercased
        // here.
        List<String> groups = new ArrayList<>();
        if (userName == null)
            return groups;
        int start = userName.indexOf(GROUP_DELIMITER);
        while (start >= 0) {
            start += GROUP_DELIMITER.length();
            int stop = userName.indexOf(GROUP_DELIMITER, start);
            String group = stop < 0 ? userName.substring(start)
                    : userName.substring(start, stop);
            if (!group.isEmpty()) {
                groups.add(group);
            }
            // A stop of -1 ends the loop after the last group.
            start = stop;
        }
        return groups;
    }

    /**
     * Whether this request is in an administrator context: an admin API call
     * or the administrator application.
     */
    public static boolean isAdminContext(FusionContext fusionCtx) {
        // A null context is never an admin context.
        return fusionCtx != null
                && (fusionCtx.isAdminAPI()
                        || isAdminApplication(fusionCtx.getApplicationName()));
    }

    private static boolean isAdminApplication(String applicationName) {
        // Case-insensitive. A null name is not the admin application.
        return ADMIN_APPLICATION.equalsIgnoreCase(applicationName);
    }

    /**
     * A table without ADMIN provenance is not returned when admin security is
     * enabled.
     */
    public static SecurityTable adminView(SecurityTable table) {
        // Null passes through. When admin security is off, every table passes.
        if (table == null || table.getProvenance() == SecurityTable.Provenance.ADMIN
                || !adminSecurityEnabled()) {
            return table;
        }
        logRejected(table, FusionContext.getCurrent());
        // A null result means the caller gets no table.
        return null;
    }

    /**
     * Like {@link #adminView}, but only applied within an administrator
     * context.
     */
    public static SecurityTable contextView(FusionContext fusionCtx,
            SecurityTable table) {
        // Outside an admin context every table passes unchanged.
        if (table == null || !isAdminContext(fusionCtx)
                || table.getProvenance() == SecurityTable.Provenance.ADMIN
                || !adminSecurityEnabled()) {
            return table;
        }
        logRejected(table, fusionCtx);
        return null;
    }

    /** Admin security is assumed when the security service is unavailable. */
    private static boolean adminSecurityEnabled() {
        try {
            return ServiceFactory.getSecurityService().isAdminSecurityEnabled();
        } catch (ServiceFactory.ServiceNotAvailableException e) {
            // Returning true here makes tables without ADMIN provenance be withheld.
            CFLogs.SECURITY_LOG.warn("Security service unavailable; assuming admin security");
            return true;
        }
    }

    /**
     * Logs a rejected table: once per table at WARN within the administrator
     * application ({@link SecurityTable#markAdminRejectionLogged()}), otherwise
     * at DEBUG.
     */
    private static void logRejected(SecurityTable table, FusionContext ctx) {
        if (ctx != null && isAdminApplication(ctx.getApplicationName())) {
            // Warns only when the mark call returns true, which limits repeated warnings for the
            // same table.
            if (table.markAdminRejectionLogged()) {
                CFLogs.SECURITY_LOG.warn(RB.getString(AdminCredentialEvidence.class,
                                "AdminIdentityRejected",
                                sanitize(table.getUserName()),
                                sanitize(ctx.getApplicationName())));
            }
        } else if (CFLogs.SECURITY_LOG.isDebugEnabled()) {
            CFLogs.SECURITY_LOG.debug(RB.getString(AdminCredentialEvidence.class,
                            "AdminIdentityRejected",
                            sanitize(table.getUserName()),
                            sanitize(ctx == null ? "" : ctx.getApplicationName())));
        }
    }

    /** A request-supplied name, safe for one text log line: CR and LF are
     * replaced so they cannot forge log records. */
    private static String sanitize(String s) {
        return s == null ? "" : s.replace('\r', '_').replace('\n', '_');
    }

    private static boolean isTrue(Object value) {
        // A Boolean is taken as is. Any other value counts only if its text is "true", ignoring
        // case. Null is false.
        return value instanceof Boolean ? (Boolean) value
                : value != null && "true".equalsIgnoreCase(value.toString());
    }

    /**
     * Nulls are skipped, values use Locale.ROOT, and duplicates collapse. A null collection gives
     * an empty set.
     */
    private static Set<String> lowerCase(Collection<?> values) {
        Set<String> out = new HashSet<>();
        if (values != null) {
            for (Object value : values) {
                if (value != null) {
                    out.add(value.toString().toLowerCase(Locale.ROOT));
                }
            }
        }
        return out;
    }
}
