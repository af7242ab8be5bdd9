/*
 * Checks that the licensing HTTP client returns null for POST, DELETE and GET calls when the
 * server it is pointed at refuses them.
 */
package coldfusion.license.UsageAnalytics.utils;

import static org.junit.jupiter.api.Assertions.*;

import licensingserver.RefusingLicensingServer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicensingHttpRequestsTest {

    private RefusingLicensingServer server;

    @BeforeEach
    void pointClientAtStandIn() throws Exception {
        server = new RefusingLicensingServer(0);
        // These properties point the client's requests at the local refusing server; they are set
        // before each test because the URL is built from the port that server reports.
        System.setProperty("coldfusion.license.overrideToken", "OVERRIDE_TOKEN_PLACEHOLDER");
        System.setProperty("coldfusion.license.server", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @AfterEach
    void stop() {
        // Stopped after every test, since each test builds its own server.
        server.stop();
    }

    @Test
    void refusedRequestsGiveNoResponse() throws Exception {
        assertNull(new LicensingHttpRequests().executePOSTCall("v3/installs/abc", new JSONObject().put("license_id", "X")));
        assertNull(new LicensingHttpRequests().executeDELETECall("v3/installs/abc"));
        assertNull(new LicensingHttpRequests().executeGETCall("ping", null));
    }
}
