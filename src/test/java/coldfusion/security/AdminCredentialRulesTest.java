package coldfusion.security;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.SecurityTable;
import coldfusion.runtime.SessionScope;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Admin security off and admin user ids not required. */
class AdminCredentialRulesTest {

    @TempDir
    Path tmp;

    @Test
    void blankPrincipalIsTheRootAdminAndEvidenceLastsFiveMinutes() throws Exception {
        Path root = Files.createDirectories(tmp.resolve("cfusion/lib")).getParent();
        Files.writeString(root.resolve("lib/security.properties"), "adminSecurity=false\nadminUserIdRequired=false\nrootAdminUserId=root\n");
        CFService.start(root.toString());
        try {
            assertEquals("root", AdminCredentialEvidence.principalOf("::|::ops", ServiceFactory.getSecurityService()));
            assertEquals(List.of("ops", "dev"), AdminCredentialEvidence.claimedGroupsOf("alice::|::ops::|::::|::dev"));

            FusionContext ctx = FusionContext.startRequest(null, "cfadmin", new ApplicationScope(), new SessionScope("cfadmin"), new HashMap<>(), false);
            AdminCredentialEvidence.Entry entry = new AdminCredentialEvidence.Entry(AdminCredentialEvidence.Kind.SAML, "alice", List.of(), ctx, 1000);
            assertTrue(entry.isUsableBy(ctx, 1000 + AdminCredentialEvidence.MAX_AGE_MILLIS));
            assertFalse(entry.isUsableBy(ctx, 1001 + AdminCredentialEvidence.MAX_AGE_MILLIS));

            assertTrue(AdminCredentialEvidence.isSensitiveRole("cfadministrator"));
            assertFalse(AdminCredentialEvidence.isSensitiveRole("administrator"));
            // with admin security off a table without admin provenance is still used in the administrator
            SecurityTable table = new SecurityTable();
            assertSame(table, AdminCredentialEvidence.contextView(ctx, table));
        } finally {
            CFService.stop();
        }
    }
}
