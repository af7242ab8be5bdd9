package coldfusion.server;

import coldfusion.license.ngl.security.SecureStorageService;

/**
 * Where the server's code finds its services. CFService.start fills it and CFService.stop empties
 * it.
 */
public final class ServiceFactory {

    private static LicenseService licenseService;
    private static SecureStorageService secureStorageService;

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
}
