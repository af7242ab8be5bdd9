/*
 * Checks that under the Developer edition the path filter allows a file that no rule covers but
 * still obeys an explicit deny rule. The server starts on a temporary root whose lib folder holds
 * the licence file and the rules, and it is stopped in finally.
 */
package coldfusion.security;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.security.CfDocumentPathFilter.PathDecision.Outcome;
import coldfusion.server.CFService;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CfDocumentPathFilterDeveloperTest {

    @TempDir
    Path tmp;

    @Test
    void developerEditionAllowsWhatNoRuleDenies() throws Exception {
        Path root = Files.createDirectories(tmp.resolve("cfusion/lib")).getParent();
        // Real paths are used so that the rule text and the paths being decided name the same
        // folder, even when the temporary folder is reached through a symlink.
        Path secret = Files.createDirectories(tmp.resolve("secret")).toRealPath();
        Files.writeString(secret.resolve("s.pdf"), "s");
        Files.writeString(tmp.resolve("any.pdf"), "a");
        // a serial the decoder refuses: the licence service falls back to the Developer edition
        Files.writeString(root.resolve("lib/license.properties"), "sn=ABCD-EFGH-IJKL-MNOP-QRST\n");
        Files.writeString(root.resolve("lib/pathfilter.json"), new JSONObject().put("documentaccesspaths", "!" + secret + "/**").toString());
        CFService.start(root.toString());
        try {
            CfDocumentPathFilter filter = CfDocumentPathFilter.getFilterForValidation();
            assertEquals(Outcome.ALLOWED, filter.decide(tmp.toRealPath() + "/any.pdf", false).outcome());
            assertEquals(Outcome.DENIED, filter.decide(secret + "/s.pdf", false).outcome());
        } finally {
            CFService.stop();
        }
    }
}
