/*
 * Starts the server with a blank serial, usage checks off and admin security off, and points the
 * licence server property at a local RefusingLicensingServer. The tests check the Enterprise trial
 * fallback, refusal of made-up serials, offline and online activation, deployment-type validation,
 * and the usage log that follows the checkUsage setting. All tests share one started server and
 * one licence service, and the tests write settings back into root/lib/license.properties.
 */
package coldfusion.license;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.license.UsageAnalytics.utils.UsageLogReader;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import licensingserver.RefusingLicensingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The licence service as the start creates it, on a root whose license.properties holds no serial. */
class LicenseServiceFallbackTest {

    static final String MADE_UP = "ABCD-EFGH-IJKL-MNOP-QRST";

    @TempDir
    static Path tmp;
    static Path root;
    static LicenseServiceImpl license;
    static RefusingLicensingServer server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 is passed to the constructor, and the URL below reads the port back from the
        // server.
        server = new RefusingLicensingServer(0);
        System.setProperty("coldfusion.license.overrideToken", "OVERRIDE_TOKEN_PLACEHOLDER");
        System.setProperty("coldfusion.license.server", "http://127.0.0.1:" + server.getPort() + "/");
        root = Files.createDirectories(tmp.resolve("cfusion/lib")).getParent();
        Files.writeString(root.resolve("lib/license.properties"), "sn=\ncheckUsage=false\n");
        Files.writeString(root.resolve("lib/security.properties"), "adminSecurity=false\n");
        CFService.start(root.toString());
        license = (LicenseServiceImpl) ServiceFactory.getLicenseService();
    }

    @AfterAll
    static void stop() throws Exception {
        CFService.stop();
        server.stop();
    }

    @Test
    void withoutSerialTheServerRunsTheEnterpriseTrial() throws Exception {
        // Trial edition with Enterprise features and a 30-day evaluation.
        assertEquals("Trial", license.getEdition());
        assertTrue(license.isEnterprise());
        assertFalse(license.isDeveloper());
        assertEquals(30, license.getEvalDays());
        assertTrue(license.getEvalDaysLeft() > 0 && license.getEvalDaysLeft() <= 30);
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(license.getInstallDate());
        expiry.add(Calendar.DAY_OF_MONTH, 30);
        // The expiry is exactly 30 days after the install date. For example, an install on the 1st
        // expires on the 31st of a 31-day month.
        assertEquals(expiry.getTime(), license.getExpirationDate());
        assertEquals(250000, LicenseManager.getVerityLimit());
        // Passes without throwing, so JSP is allowed during the trial.
        LicenseManager.checkJSP();
        assertFalse(LicenseManager.isSingleIP());
    }

    @Test
    void madeUpSerialsAreRefusedAndBlankKeepsTheTrial() throws Exception {
        assertFalse(license.isValidKey(MADE_UP));
        assertFalse(license.isValidOldKey(MADE_UP));
        assertTrue(license.getRequiredKeyInfo(MADE_UP).isEmpty());
        // A made-up serial is not stored, and the stored key stays "".
        license.setLicenseKey(MADE_UP);
        assertEquals("", license.getLicenseKey());
        // Clearing the key keeps the Trial edition.
        license.setLicenseKey("");
        assertEquals("Trial", license.getEdition());
        assertNull(license.generateOfflineRequest(MADE_UP));
        Path response = Files.writeString(tmp.resolve("response.json"),
                "{\"data\":{\"identifier\":\"x\",\"requestId\":\"r\",\"scenarioKey\":\"185\"},\"signatures\":[]}");
        // Each activation attempt against the refusing server returns response code 0.
        assertEquals(0, license.activateCFWithOfflineResponse(MADE_UP, response.toString()).responseCode);
        assertEquals(0, license.activateNow(MADE_UP).responseCode);
        assertEquals(0, license.deactivateNow().responseCode);
        assertFalse(license.isServerOnline());
    }

    @Test
    void deploymentTypeIsStoredAndValidated() {
        assertEquals("Production", license.getDeploymentType());
        // The lower-case input is accepted and stored in its canonical capitalisation.
        assertEquals("Disaster Recovery", license.setDeploymentType("disaster recovery"));
        assertEquals("Disaster Recovery", license.getDeploymentType());
        // A name that is not a known deployment type is refused.
        assertThrows(IllegalArgumentException.class, () -> license.setDeploymentType("qa"));
    }

    @Test
    void usageLogFollowsTheSetting() throws Exception {
        license.setCheckUsage(true);
        license.saveSettings();
        Properties props = new Properties();
        try (var in = Files.newInputStream(root.resolve("lib/license.properties"))) {
            props.load(in);
        }
        // saveSettings writes checkUsage=true to license.properties.
        assertEquals("true", props.getProperty("checkUsage"));
        license.setCheckUsage(false);
        license.saveSettings();
        // Switching usage off writes a final status, so the log in cfusion-ua.jar begins with
        // STARTED and ends with STOPPED.
        List<String> statuses = UsageLogReader.statuses(root.resolve("lib/cfusion-ua.jar").toString());
        assertEquals("STARTED", statuses.get(0));
        assertEquals("STOPPED", statuses.get(statuses.size() - 1));
    }
}
