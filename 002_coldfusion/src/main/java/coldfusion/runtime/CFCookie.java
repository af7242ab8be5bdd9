package coldfusion.runtime;

import jakarta.servlet.http.Cookie;

/** A cookie the server sets. */
public class CFCookie extends Cookie {

    public CFCookie(String name, String value) {
        super(name, value);
    }

    /** A cookie for the browser session only (no expiry), for the domain when one is given. */
    public static CFCookie createStateCookie(String name, String value, String domain) {
        CFCookie cookie = new CFCookie(name, value);
        if (domain != null && !domain.isEmpty()) {
            cookie.setDomain(domain);
        }
        return cookie;
    }
}
