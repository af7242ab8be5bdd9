package coldfusion.server;

/** The server's security: who may administer it. */
public interface SecurityService {

    boolean isAdminSecurityEnabled();

    /** Throws when admin security is on and the caller is not an authenticated administrator. */
    void authenticateAdmin();
}
