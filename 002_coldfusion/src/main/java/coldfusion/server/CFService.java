/*
 * Starts the server's services under a root folder and stops them again. start fixes the root,
 * then creates each service, registers it with ServiceFactory and starts it in a fixed order. Each
 * started service is recorded newest first, so stop can stop them in reverse and then clear every
 * registration. Both methods are synchronized on the class and share the static root and the
 * started list, and Start ties them to a servlet container's lifecycle.
 */
package coldfusion.server;

import coldfusion.license.LicenseServiceImpl;
import coldfusion.monitor.inmemory.InMemoryMonitoringService;
import coldfusion.license.ngl.security.SecureStorageService;
import coldfusion.runtime.ClientScopeService;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.security.SecurityServiceImpl;
import coldfusion.sql.DataSourceDef;
import coldfusion.tagext.security.passkey.DefaultPasskeyService;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.serverless.service.AwsLambdaLicenseServiceimpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's start. It sets the server root (the folder holding lib/license.properties and the
 * other files the services read), creates the services, registers them with ServiceFactory and
 * starts them; stop stops them in reverse order.
 */
public class CFService {

    /**
     * This is the absolute root path set by start, and it is null before the first start. getRoot,
     * getPath and getLibPath all derive from it.
     */
    public static String _rootdir;
    public static boolean _isStandalone = true;

    private static final List<ServiceBase> started = new ArrayList<>();

    public static String getRoot() {
        return _rootdir;
    }

    public static String getPath() {
        return _rootdir;
    }

    public static String getLibPath() {
        return _rootdir + File.separator + "lib";
    }

    public static synchronized void start(String rootDir) throws ServiceException {
        _rootdir = new File(rootDir).getAbsolutePath();
        SecureStorageService storage = new SecureStorageService(new File(getLibPath(), "securestorage.ser"));
        storage.load();
        ServiceFactory.setSecureStorageService(storage);
        startService(storage);
        SchedulerService scheduler = new SchedulerService();
        ServiceFactory.setSchedulerService(scheduler);
        startService(scheduler);
        RuntimeServiceImpl runtime = new RuntimeServiceImpl(_rootdir);
        ServiceFactory.setRuntimeService(runtime);
        startService(runtime);
        try {
            // A missing security.properties is not an error, because the service then runs on its
            // defaults. Only a failed read stops the start, as a ServiceException.
            SecurityServiceImpl security = new SecurityServiceImpl(new File(getLibPath(), "security.properties"));
            ServiceFactory.setSecurityService(security);
            startService(security);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
        // The passkey and client scope services are only registered, not started. stop therefore
        // does not stop them; it only clears their registration.
        ServiceFactory.setPasskeyService(new DefaultPasskeyService());
        ServiceFactory.setClientScopeService(new ClientScopeService());
        InMemoryMonitoringService monitoring = new InMemoryMonitoringService();
        ServiceFactory.setInMemoryMonitoringService(monitoring);
        startService(monitoring);
        try {
            // An unreadable datasources file aborts the start. The services already started stay
            // in the list, so a later stop still stops them.
            DataSourceDef.load(new File(getLibPath(), "datasources.properties"));
        } catch (IOException e) {
            throw new ServiceException(e);
        }
        // Inside Lambda the licence service is built without a file. Elsewhere the file named by
        // LICENSE_FILE under lib is loaded before the service is started.
        if (ServerlessUtil.isLambdaEnv()) {
            AwsLambdaLicenseServiceimpl license = new AwsLambdaLicenseServiceimpl();
            ServiceFactory.setLicenseService(license);
            startService(license);
        } else {
            LicenseServiceImpl license = new LicenseServiceImpl(new File(getLibPath(), LicenseServiceImpl.LICENSE_FILE));
            ServiceFactory.setLicenseService(license);
            license.load();
            startService(license);
        }
    }

    private static void startService(ServiceBase service) throws ServiceException {
        service.start();
        // A service is added only after its start returns, and always at the front. Storage,
        // scheduler and runtime started in turn are therefore listed runtime, scheduler, storage.
        started.add(0, service);
    }

    public static synchronized void stop() throws ServiceException {
        for (ServiceBase service : started) {
            service.stop();
        }
        started.clear();
        // Registrations are cleared only after every started service has stopped, so they stay
        // registered while the services stop.
        ServiceFactory.setLicenseService(null);
        ServiceFactory.setSecureStorageService(null);
        ServiceFactory.setSecurityService(null);
        ServiceFactory.setSchedulerService(null);
        ServiceFactory.setPasskeyService(null);
        ServiceFactory.setInMemoryMonitoringService(null);
        ServiceFactory.setClientScopeService(null);
        ServiceFactory.setRuntimeService(null);
    }

    /**
     * The start in a web container (listed in web.xml): the server root is -Dcoldfusion.rootDir, else
     * the context parameter coldfusion.rootDir.
     */
    public static class Start implements jakarta.servlet.ServletContextListener {
        @Override
        public void contextInitialized(jakarta.servlet.ServletContextEvent event) {
            // The system property takes precedence over the context parameter. With neither set,
            // root is null and new File(null) in start throws NullPointerException.
            String root = System.getProperty("coldfusion.rootDir", event.getServletContext().getInitParameter("coldfusion.rootDir"));
            try {
                start(root);
            } catch (ServiceException e) {
                throw new IllegalStateException("The server could not start on " + root, e);
            }
        }

        @Override
        public void contextDestroyed(jakarta.servlet.ServletContextEvent event) {
            try {
                stop();
            } catch (ServiceException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
