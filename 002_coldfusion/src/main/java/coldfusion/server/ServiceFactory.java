/*
 * Holds one instance of each server service in static fields, so any code can reach it through a
 * static getter. The setters are package-private, so only classes in coldfusion.server can install
 * or replace a service. Most getters just return the field, which is null until its setter has
 * run. getSecurityService throws instead, and isRuntimeServiceInitialized lets callers test the
 * runtime service before they use it. The graphing and debugging getters return null whatever has
 * been set.
 */
package coldfusion.server;

import coldfusion.license.ngl.security.SecureStorageService;
import coldfusion.monitor.inmemory.InMemoryMonitoringService;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ClientScopeService;
import coldfusion.tagext.security.passkey.PasskeyService;
import coldfusion.runtime.RuntimeServiceImpl;

/**
 * Where the server's code finds its services. CFService.start fills it and CFService.stop empties
 * it.
 */
public final class ServiceFactory {

    private static LicenseService licenseService;
    private static SecureStorageService secureStorageService;
    private static SecurityService securityService;
    private static SchedulerService schedulerService;
    private static PasskeyService passkeyService;
    private static InMemoryMonitoringService inMemoryMonitoringService;
    private static ClientScopeService clientScopeService;
    private static RuntimeServiceImpl runtimeService;

    /**
     * Private so the class is used only through its static members.
     */
    private ServiceFactory() {
    }

    public static LicenseService getLicenseService() {
        return licenseService;
    }

    /**
     * Package-private like every setter here; passing null clears the service, and its getter then
     * returns null again.
     */
    static void setLicenseService(LicenseService service) {
        licenseService = service;
    }

    public static SecureStorageService getSecureStorageService() {
        return secureStorageService;
    }

    static void setSecureStorageService(SecureStorageService service) {
        secureStorageService = service;
    }

    /** The security service; ServiceNotAvailableException when the server has not started it. */
    public static SecurityService getSecurityService() {
        // Throws rather than returning null, so callers never get a null security service. The
        // other getters in this class return null when their service is unset.
        if (securityService == null) {
            throw new ServiceNotAvailableException();
        }
        return securityService;
    }

    public static SchedulerService getSchedulerService() {
        return schedulerService;
    }

    static void setSchedulerService(SchedulerService service) {
        schedulerService = service;
    }

    /** A service the server has not started was asked for. */
    public static class ServiceNotAvailableException extends ApplicationException {
    }

    /**
     * Setting null here makes getSecurityService throw again.
     */
    static void setSecurityService(SecurityService service) {
        securityService = service;
    }

    public static RuntimeServiceImpl getRuntimeService() {
        return runtimeService;
    }

    /**
     * Test this before getRuntimeService, which returns null until setRuntimeService has run.
     */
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

    public static PasskeyService getPasskeyService() {
        return passkeyService;
    }

    static void setPasskeyService(PasskeyService service) {
        passkeyService = service;
    }

    public static InMemoryMonitoringService getInMemoryMonitoringService() {
        return inMemoryMonitoringService;
    }

    static void setInMemoryMonitoringService(InMemoryMonitoringService service) {
        inMemoryMonitoringService = service;
    }

    public static ClientScopeService getClientScopeService() {
        return clientScopeService;
    }

    static void setClientScopeService(ClientScopeService service) {
        clientScopeService = service;
    }
}
