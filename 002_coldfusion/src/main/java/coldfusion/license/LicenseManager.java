/*
 * Static entry points that check the current license before licensed features are used. Each
 * public method delegates to a private helper that fetches the LicenseService from ServiceFactory
 * on every call, so a replaced service applies from the next check. Feature checks throw
 * LicenseIllegalAccessException with the localized feature name and edition, and the IP check
 * throws LicenseInvalidIPException with the allowed and requested addresses; the remaining methods
 * return the service's value. Both exceptions are unchecked, since the private helpers throw them
 * without declaring them.
 */
package coldfusion.license;

import coldfusion.runtime.NeoException;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LicenseManager {

    /**
     * The private constructor keeps the class static-only.
     */
    private LicenseManager() {
    }

    public static void checkJSP() throws LicenseIllegalAccessException {
        _checkJSP();
    }

    public static void checkCFImport() throws LicenseIllegalAccessException {
        _checkCFImport();
    }

    public static void checkAdvMgmt() throws LicenseIllegalAccessException {
        _checkAdvMgmt();
    }

    public static long getVerityLimit() {
        return _getVerityLimit();
    }

    public static boolean checkSandboxSecurity() {
        return _checkSandboxSecurity();
    }

    public static int getCPUNumber() {
        return _getCPUNumber();
    }

    public static boolean isSingleIP() {
        return _isSingleIP();
    }

    public static void checkValidIP(String sIp) throws LicenseInvalidIPException {
        _isValidIP(sIp);
    }

    /**
     * An address that cannot be resolved is ignored, so the call then does nothing.
     */
    public static void removeIP(String remoteAddr) {
        try {
            ServiceFactory.getLicenseService().removeIp(InetAddress.getByName(remoteAddr));
        } catch (UnknownHostException uh) {
        }
    }

    public static void checkOracleOEM() throws LicenseIllegalAccessException {
        _checkOracleOEM();
    }

    public static void checkInformixOEM() throws LicenseIllegalAccessException {
        _checkInformixOEM();
    }

    public static void checkDB2OEM() throws LicenseIllegalAccessException {
        _checkDB2OEM();
    }

    public static boolean checkFastMail() {
        return _checkFastMail();
    }

    /**
     * This is the only helper that tolerates a missing license service, treating it as allowed;
     * the others call the service directly.
     */
    private static void _checkJSP() {
        LicenseService ls = ServiceFactory.getLicenseService();
        if (ls == null) {
            return;
        }

        if (!ls.allowJSP()) {
            // The feature name is looked up as a localized string from the service's resource
            // bundle, and the edition is taken from the service as it stands.
            throw new LicenseIllegalAccessException(RB.getString(ls, "LicenseService.feature.jsp"), ls.getEdition());
        }
    }

    private static void _checkCFImport() {
        LicenseService ls = ServiceFactory.getLicenseService();
        if (!ls.allowCFImport()) {
            throw new LicenseIllegalAccessException(RB.getString(ls, "LicenseService.feature.cfimport"), ls.getEdition());
        }
    }

    private static void _checkAdvMgmt() {
        LicenseService ls = ServiceFactory.getLicenseService();
        if (!ls.allowAdvMgmt()) {
            throw new LicenseIllegalAccessException(RB.getString(ls, "LicenseService.feature.advmgmt"), ls.getEdition());
        }
    }

    private static long _getVerityLimit() {
        LicenseService ls = ServiceFactory.getLicenseService();
        return ls.getVerityLimit();
    }

    private static boolean _checkSandboxSecurity() {
        LicenseService ls = ServiceFactory.getLicenseService();
        return ls.allowSandboxSecurity();
    }

    private static int _getCPUNumber() {
        LicenseService ls = ServiceFactory.getLicenseService();
        return ls.getCPUNumber();
    }

    private static boolean _isSingleIP() {
        LicenseService ls = ServiceFactory.getLicenseService();
        return ls.isSingleIP();
    }

    private static void _checkOracleOEM() {
        LicenseService ls = ServiceFactory.getLicenseService();
        if (!ls.allowOracleOEM()) {
            throw new LicenseIllegalAccessException(RB.getString(ls, "LicenseService.feature.oracle"), ls.getEdition());
        }
    }

    private static void _checkInformixOEM() {
        LicenseService ls = ServiceFactory.getLicenseService();
        if (!ls.allowInformixOEM()) {
            throw new LicenseIllegalAccessException(RB.getString(ls, "LicenseService.feature.informix"), ls.getEdition());
        }
    }

    private static void _checkDB2OEM() {
        LicenseService ls = ServiceFactory.getLicenseService();
        if (!ls.allowDB2OEM()) {
            throw new LicenseIllegalAccessException(RB.getString(ls, "LicenseService.feature.db2"), ls.getEdition());
        }
    }

    /**
     * The exception carries the service's allowed address next to the rejected one, so the error
     * can show both.
     */
    private static void _isValidIP(String sIP) {
        LicenseService ls = ServiceFactory.getLicenseService();
        if (!ls.isValidIP(sIP)) {
            throw new LicenseInvalidIPException(ls.getAllowedIp(), sIP);
        }
    }

    private static boolean _checkFastMail() {
        LicenseService ls = ServiceFactory.getLicenseService();
        return ls.allowFastMail();
    }

    /**
     * Public fields let whoever catches the exception read the blocked feature and the edition.
     */
    public static class LicenseIllegalAccessException extends NeoException {

        public String edition;
        public String feature;

        public LicenseIllegalAccessException(String f, String e) {
            feature = f;
            edition = e;
        }
    }

    /**
     * Public fields carry the allowed and the requested address to whoever catches the exception.
     */
    public static class LicenseInvalidIPException extends NeoException {

        public String allowedipaddr;

        public String requestipaddr;

        public LicenseInvalidIPException(String allowedipaddr, String reqipaddr) {
            this.allowedipaddr = allowedipaddr;
            this.requestipaddr = reqipaddr;
        }
    }
}
