/*
 * Runs the licence controller against a temporary server root whose updates settings lead to a
 * refusing local server, so no licensing request is answered. It covers the state with no
 * operating config, the install of a hand-built licence package, its refusal for lack of
 * signatures and its removal, the rejection of bad package files, the challenge code built from
 * the device id, and the cloud probes. The server is started before each test and stopped after
 * it.
 */
package coldfusion.license.ngl;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.license.CFAWSInstance;
import coldfusion.license.UsageAnalytics.utils.CloudUtils;
import coldfusion.license.ngl.device.DeviceManagerFactory;
import coldfusion.license.ngl.operationConfig.OperationConfig.LicenseValidationFailedException;
import coldfusion.license.ngl.operationConfig.OperatingMode;
import coldfusion.license.ngl.operationConfig.OperationConfig;
import coldfusion.license.ngl.toolkit.LicenseInstaller;
import coldfusion.license.ngl.toolkit.LicenseUninstaller;
import coldfusion.license.ngl.util.ChallengeKeyWorker;
import coldfusion.server.CFService;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import licensingserver.RefusingLicensingServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CFNGLControllerTest {

    @TempDir
    Path tmp;

    private RefusingLicensingServer proxy;

    @BeforeEach
    void start() throws Exception {
        // every outgoing licensing request goes through the refusing stand-in as the proxy
        proxy = new RefusingLicensingServer(0);
        // createDirectories returns the lib path, so the server root is its parent, tmp/cfusion.
        Path root = Files.createDirectories(tmp.resolve("cfusion/lib")).getParent();
        // The port belongs to the refusing server and is only known once it is built, so the file
        // is written anew for each test.
        Files.writeString(root.resolve("lib/updates.properties"), "hostname=127.0.0.1\nport=" + proxy.getPort() + "\n");
        CFService.start(root.toString());
    }

    @AfterEach
    void stop() throws Exception {
        // The server stops before the refusing server, the reverse of the start order.
        CFService.stop();
        proxy.stop();
    }

    /**
     * URL-safe Base64 without padding is the form the operating config's payload takes here; the
     * package's content field below uses the plain encoder instead.
     */
    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void withoutOperatingConfigTheServerIsNamedUserAndNotActivated() throws Exception {
        // With no operating config installed, initialize leaves the activation type named-user and
        // the status not active.
        CFNGLController.INSTANCE.initialize("npd-1", "reg-1", "enterprise");
        NGLLicenseInfo info = CFNGLController.INSTANCE.getNGLLicenseInfo();
        assertEquals(OperatingMode.NAMED_USER, info.getActivationType());
        assertEquals(NGLLicenseInfo.LicenseStatus.NOT_ACTIVE, info.getStatus());
        assertEquals("The server is not activated.", info.getStatus().getDisplayString());
    }

    @Test
    void installedPackageIsLaidOutThenRefusedAndUninstalled() throws Exception {
        String appId = CFNGLController.INSTANCE.config.getNglAppId();
        // The file name is the encoded prefix for the app id, then the npd id and the precedence
        // 1, matching the npdId and npdPrecedence in the payload.
        String ocName = OperationConfig.INSTANCE.encodeOperatingConfigFilenamePrefix(appId, false) + "-npd-1-1";
        String payload = b64(new JSONObject().put("npdId", "npd-1").put("nglAppId", "ColdFusion1")
                .put("deploymentMode", "FRL_ISOLATED").put("npdPrecedence", 1).toString());
        // The signatures array is empty, so nothing can validate this config; the refusal further
        // down depends on that.
        String oc = new JSONObject().put("ocSpecVersion", "1").put("payload", payload)
                .put("signatures", new JSONArray()).toString();
        // The package carries the config as its only operating config entry, whose content is the
        // standard Base64 of the whole config JSON; asnps and certificates are empty.
        JSONObject pkg = new JSONObject().put("npdId", "npd-1").put("npdSpecVersion", "1").put("deploymentMode", "FRL_ISOLATED")
                .put("operatingConfigs", new JSONArray().put(new JSONObject().put("name", ocName)
                        .put("extension", "operatingconfig").put("content", Base64.getEncoder().encodeToString(oc.getBytes(StandardCharsets.UTF_8)))))
                .put("asnps", new JSONArray()).put("certificates", new JSONArray());
        Path file = Files.writeString(tmp.resolve("licence.json"), pkg.toString());

        // installLicense returns the package's npd id and lays the config out under
        // .nglfiles/OperatingConfigs in tmp.
        assertEquals("npd-1", LicenseInstaller.installLicense(file.toString()));
        Path installed = tmp.resolve(".nglfiles/OperatingConfigs/" + ocName + ".operatingconfig");
        // The installed file must equal the config JSON exactly, so the content was decoded on
        // install and not stored as Base64.
        assertEquals(oc, Files.readString(installed));

        // no trusted signature: the operating config is refused and the server stays named-user
        assertThrows(LicenseValidationFailedException.class, () -> CFNGLController.INSTANCE.initialize("npd-1", "reg-1", "enterprise"));
        // The failed validation must leave neither FRL nor any mode other than named-user behind.
        assertFalse(OperationConfig.INSTANCE.isFRL());
        assertEquals(OperatingMode.NAMED_USER, OperationConfig.INSTANCE.getOperatingMode());

        // Uninstalling removes the file that the install laid out.
        LicenseUninstaller.uninstallLicense();
        assertFalse(Files.exists(installed));
    }

    @Test
    void installRefusesFilesThatAreNotLicencePackages() throws Exception {
        // A blank path, a missing file, a file with a .txt name and a JSON without operating
        // configs each lead to their own exception type.
        assertThrows(LicenseInstaller.InvalidLicenseFile.class, () -> LicenseInstaller.installLicense(" "));
        assertThrows(LicenseInstaller.LicenseFileNotFound.class, () -> LicenseInstaller.installLicense(tmp.resolve("none.json").toString()));
        Path txt = Files.writeString(tmp.resolve("licence.txt"), "{}");
        assertThrows(LicenseInstaller.InvalidLicenseFileFormatException.class, () -> LicenseInstaller.installLicense(txt.toString()));
        Path noConfigs = Files.writeString(tmp.resolve("partial.json"), "{\"npdId\":\"x\"}");
        assertThrows(LicenseInstaller.CorruptedLicenseFile.class, () -> LicenseInstaller.installLicense(noConfigs.toString()));
    }

    @Test
    void challengeCodeIsTheDevicesBbCodeInThreeGroups() {
        String code = LicenseInstaller.generateChallengeCode();
        // BB plus four characters, then two groups of six: eighteen characters once the dashes are
        // removed.
        assertTrue(code.matches("BB[A-Z0-9]{4}-[A-Z0-9]{6}-[A-Z0-9]{6}"), code);
        String deviceId = DeviceManagerFactory.INSTANCE.getDeviceManager().getDeviceID();
        // The device id must be 64 lowercase hex digits.
        assertTrue(deviceId.matches("[0-9a-f]{64}"), deviceId);
        // The challenge code is this device's activation code with its dashes removed, and a
        // different id must give a different code.
        assertEquals(code.replace("-", ""), ChallengeKeyWorker.getActivationCode(deviceId, false));
        assertNotEquals(ChallengeKeyWorker.getActivationCode("other", false), ChallengeKeyWorker.getActivationCode(deviceId, false));
    }

    @Test
    void cloudProbesSayNotCloudOnThisMachine() {
        long start = System.nanoTime();
        assertFalse(new CloudUtils().isCloud());
        assertFalse(CFAWSInstance.isValid());
        // Both probes together must finish within 15 seconds (15_000_000_000 ns), so off the cloud
        // they have to give up quickly.
        assertTrue(System.nanoTime() - start < 15_000_000_000L);
    }
}
