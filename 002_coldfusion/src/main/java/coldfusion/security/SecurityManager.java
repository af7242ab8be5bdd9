package coldfusion.security;

import coldfusion.runtime.ApplicationException;

/** The server's user and role store. */
public class SecurityManager {

    /** The user is not (or no longer) an authorized user of the server. */
    public static class AuthorizedUserNotFound extends ApplicationException {
    }
}
