package coldfusion.server;

import coldfusion.runtime.SecurityTable;

import java.util.List;
import java.util.Map;

/** The server's security: who may administer it, its authorized users and their roles, logins. */
public interface SecurityService {

    boolean isAdminSecurityEnabled();

    /** Throws when admin security is on and the caller is not an authenticated administrator. */
    void authenticateAdmin();

    /** The root administrator's user id, or null when none is set. */
    String getRootAdminUserId();

    /** Whether administrators must give a user id (else a blank one stands for the root administrator). */
    boolean isAdminUserIdRequired();

    boolean isAuthorizedUser(String userId);

    /** The roles granted to the authorized user; an unknown user throws SecurityManager.AuthorizedUserNotFound. */
    List<?> getRoles(String userId);

    /** The login table of the administrator API caller, or null. */
    SecurityTable getSecurityState();

    /** The key to use for a login key: the same key while it is valid, null once it was logged out. */
    String verifyAuth(String key);

    /** Ends the administrator API caller's authentication. */
    void removeAuthenticated();

    /** Logs the key out; "others" (any case) logs out the other keys of the login and keeps this one. */
    void processLogoutAuth(String key, String session);

    /** The administrator's SAML configuration (idpName, spName, groupName, ...), or null when none is set. */
    Map<?, ?> getAdminSamlConfig();

    /** The passkey settings: challengeStore (text) and challengeTtl (seconds, a number), each only when set. */
    Map getPasskeyConfig();
}
