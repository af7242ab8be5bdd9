/*
 * Starts the server in Lambda mode on an empty temporary root. It checks that the licence service
 * installed is the Lambda one: it reports enterprise but not valid, with no JSP and no usage
 * check. Stopping the server clears the service.
 */
package coldfusion.serverless.service;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LambdaStartTest {

    static {
        // read once, when the serverless code first loads in this test's own JVM
        System.setProperty("coldfusion.lambdaenabled", "true");
    }

    @TempDir
    Path root;

    @Test
    void lambdaModeStartsTheLambdaLicenceService() throws Exception {
        // The root is an empty folder, and no licence file is written for this mode.
        CFService.start(root.toString());
        try {
            AwsLambdaLicenseServiceimpl license = assertInstanceOf(AwsLambdaLicenseServiceimpl.class, ServiceFactory.getLicenseService());
            assertTrue(license.isEnterprise());
            assertFalse(license.isValid());
            assertFalse(license.allowJSP());
            assertFalse(license.isCheckUsage());
        } finally {
            CFService.stop();
        }
        assertNull(ServiceFactory.getLicenseService());
    }
}
