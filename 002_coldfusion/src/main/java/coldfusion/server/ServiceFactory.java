package coldfusion.server;

import coldfusion.license.ngl.security.SecureStorageService;
import coldfusion.runtime.RuntimeServiceImpl;

/**
 * Where the server's code finds its services. CFService.start fills it and CFService.stop empties
 * it.
 */
public final class ServiceFactory {

    private static LicenseService licenseService;
    private static SecureStorageService secureStorageService;
    private static SecurityService securityService;
    private static RuntimeServiceImpl runtimeService;

    private ServiceFactory() {
    }

    public static LicenseService getLicenseService() {
        return licenseService;
    }

    static void setLicenseService(LicenseService service) {
        licenseService = service;
    }

    public static SecureStorageService getSecureStorageService() {
        return secureStorageService;
    }

    static void setSecureStorageService(SecureStorageService service) {
        secureStorageService = service;
    }

    public static SecurityService getSecurityService() {
        return securityService;
    }

    static void setSecurityService(SecurityService service) {
        securityService = service;
    }

    public static RuntimeServiceImpl getRuntimeService() {
        return runtimeService;
    }

    public static boolean isRuntimeServiceInitialized() {
        return runtimeService != null;
    }

    static void setRuntimeService(RuntimeServiceImpl service) {
        runtimeService = service;
    }

    /** No chart service runs in this server. */
    public static GraphingService getNewGraphingService() {
        return null;
    }

    /** No debugging service runs in this server. */
    public static DebuggingService getDebuggingService() {
        return null;
    }
}
