/*
 * Starts the server on a root whose license.properties holds a serial of valid form that is not a
 * real licence. It then checks the Developer fallback: Developer edition, single-IP mode, a Verity
 * limit of 10000, and the limit of two other client addresses enforced by LicenseManager. All
 * tests share one server started once for the class, along with LicenseManager's static address
 * list.
 */
package coldfusion.license;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A made-up serial in license.properties: the service falls back to the Developer edition. */
class LicenseServiceDeveloperTest {

    @TempDir
    static Path tmp;
    /**
     * Taken from the service factory after the start, so the tests see the service instance that
     * the server uses.
     */
    static LicenseServiceImpl license;

    @BeforeAll
    static void start() throws Exception {
        Path root = Files.createDirectories(tmp.resolve("cfusion/lib")).getParent();
        Files.writeString(root.resolve("lib/license.properties"), "sn=ABCD-EFGH-IJKL-MNOP-QRST\n");
        CFService.start(root.toString());
        license = (LicenseServiceImpl) ServiceFactory.getLicenseService();
    }

    @AfterAll
    static void stop() throws Exception {
        CFService.stop();
    }

    @Test
    void invalidSerialFallsBackToDeveloper() {
        assertTrue(license.isDeveloper());
        assertEquals("Developer", license.getEdition());
        assertTrue(LicenseManager.isSingleIP());
        assertEquals(10000, LicenseManager.getVerityLimit());
    }

    @Test
    void twoOtherAddressesMayConnectThenTheNextIsRefused() throws Exception {
        LicenseManager.checkValidIP("127.0.0.1");
        LicenseManager.checkValidIP("127.0.0.2");
        LicenseManager.checkValidIP("127.0.0.3");
        // A repeated address passes and is not added a second time.
        LicenseManager.checkValidIP("127.0.0.2");
        assertEquals("127.0.0.2,127.0.0.3", license.getAllowedIp());
        // Reading the list a second time gives the same value, so reading does not change it.
        assertEquals("127.0.0.2,127.0.0.3", license.getAllowedIp());
        LicenseManager.LicenseInvalidIPException refused = assertThrows(LicenseManager.LicenseInvalidIPException.class,
                () -> LicenseManager.checkValidIP("127.0.0.4"));
        assertEquals("127.0.0.4", refused.requestipaddr);
        LicenseManager.removeIP("127.0.0.2");
        LicenseManager.checkValidIP("127.0.0.4");
        assertEquals("127.0.0.4,127.0.0.3", license.getAllowedIp());
    }

    @Test
    void scanFindsTheServersThatAnswer() throws Exception {
        LicenseScanListener[] listeners = LicenseScanListener.start("127.0.0.1", "4000");
        try {
            Map found = LicenseServiceImpl.runScan();
            assertEquals(1, found.size());
            // Results are grouped under the key "1", each group being a list of machine maps. The
            // one answer comes from this host.
            Map machine = (Map) ((List) found.get("1")).get(0);
            assertEquals(InetAddress.getLocalHost().getHostName(), machine.get("MachineName"));
        } finally {
            listeners[0].stopListening();
        }
    }
}
