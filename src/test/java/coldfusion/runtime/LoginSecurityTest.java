package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import coldfusion.filter.FusionContext;
import coldfusion.security.AdminCredentialEvidence;
import coldfusion.security.UserUtils;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.PageContext;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

/** Login tables, the user functions and the login pool, on a server root with security settings. */
class LoginSecurityTest {

    @TempDir
    static Path tmp;
    PageContext page;
    HttpServletRequest request;
    Map<String, Object> cookies;

    @BeforeAll
    static void start() throws Exception {
        Path root = Files.createDirectories(tmp.resolve("cfusion/lib")).getParent();
        Files.writeString(root.resolve("lib/security.properties"), String.join("\n",
                "rootAdminUserId=root", "user.alice.roles=coldfusion.datasources", "user.ops.roles=coldfusion.scheduler",
                "saml.idpName=corpIdp", "saml.spName=cfSp", "saml.groupName=groups", ""));
        CFService.start(root.toString());
    }

    @AfterAll
    static void stop() throws Exception {
        CFService.stop();
    }

    @BeforeEach
    void request() {
        page = mock(PageContext.class);
        request = mock(HttpServletRequest.class);
        when(page.getRequest()).thenReturn(request);
        when(request.getContextPath()).thenReturn("/app");
        cookies = new HashMap<>();
        newContext("cfadmin");
    }

    private void newContext(String application) {
        FusionContext.startRequest(page, application, new ApplicationScope(), new SessionScope(application), cookies, false);
    }

    private void samlLogin(String user, String... groups) {
        AdminCredentialEvidence.recordAdminSamlResponse(Map.of("AUTHENTICATED", "true", "NAMEID", user,
                "ATTRIBUTES", Map.of("groups", List.of(groups))), ServiceFactory.getSecurityService().getAdminSamlConfig());
    }

    @Test
    void adminProvenanceNeedsFreshEvidenceFromThisContext() {
        samlLogin("alice", "ops");
        assertEquals(SecurityTable.Provenance.ADMIN, SecurityTable.newLoginTable("alice", List.of("admin", "coldfusion.datasources")).getProvenance());
        // evidence is single use
        assertEquals(SecurityTable.Provenance.NONE, SecurityTable.newLoginTable("alice", List.of("admin")).getProvenance());
        samlLogin("alice", "ops");
        assertEquals(SecurityTable.Provenance.NONE, SecurityTable.newLoginTable("alice", List.of("coldfusion.mail")).getProvenance());
        samlLogin("alice", "ops");
        // a role granted to a recorded group
        assertEquals(SecurityTable.Provenance.ADMIN, SecurityTable.newLoginTable("alice::|::ops", List.of("coldfusion.scheduler")).getProvenance());
        samlLogin("alice", "ops");
        assertEquals(SecurityTable.Provenance.NONE, SecurityTable.newLoginTable("alice::|::dev", List.of("admin")).getProvenance());
        samlLogin("alice", "ops");
        newContext("cfadmin");
        assertEquals(SecurityTable.Provenance.NONE, SecurityTable.newLoginTable("alice", List.of("admin")).getProvenance());
        samlLogin("bob");
        assertEquals(SecurityTable.Provenance.NONE, SecurityTable.newLoginTable("bob", List.of("admin")).getProvenance());
        samlLogin("root");
        assertEquals(SecurityTable.Provenance.ADMIN, SecurityTable.newLoginTable("root", List.of("coldfusion.anything")).getProvenance());
    }

    @Test
    void userFunctionsAnswerFromTheLoginTableThenTheRequest() {
        newContext("shop");
        SecurityTable table = new SecurityTable();
        table.setUserName("carol");
        table.put("editor", "");
        table.put("viewer", "");
        FusionContext.getCurrent().setSecureTable(table);
        when(request.isUserInRole("manager")).thenReturn(true);
        assertEquals("carol", UserUtils.getAuthUser());
        assertTrue(UserUtils.isUserInRole("editor,viewer"));
        assertFalse(UserUtils.isUserInRole("editor,owner"));
        assertTrue(UserUtils.isUserInRole("manager"));
        assertTrue(UserUtils.isUserInAnyRole("owner, viewer"));
        assertEquals("editor,viewer", UserUtils.getUserRoles());

        // in the administrator application a table without admin provenance is not used
        newContext("cfadmin");
        FusionContext.getCurrent().setSecureTable(table);
        when(request.getRemoteUser()).thenReturn("container-user");
        assertEquals("container-user", UserUtils.getAuthUser());
        assertEquals("", UserUtils.getUserRoles());
    }

    @Test
    void poolKeepsTheTableUnderTheCookieUntilLogoutOrExpiry() {
        newContext("shop");
        SecurityScopeTracker tracker = SecurityScopeTracker.getInstance();
        SecurityTable table = new SecurityTable();
        tracker.setSecurity("a2V5MQ==", table);
        cookies.put(SecurityScopeTracker.getAppSecureCookieName(), "a2V5MQ");
        assertEquals("CFAUTHORIZATION_SHOP", SecurityScopeTracker.getAppSecureCookieName());
        assertSame(table, tracker.getSecurity(page));

        tracker.logout(page, "session");
        assertNull(tracker.getSecurityTable("a2V5MQ=="));
        ArgumentCaptor<Object> cookie = ArgumentCaptor.forClass(Object.class);
        verify(page).setAttribute(eq("COOKIE.CFAUTHORIZATION_SHOP"), cookie.capture());
        assertEquals(0, ((Cookie) cookie.getValue()).getMaxAge());
        assertEquals("/app/", ((Cookie) cookie.getValue()).getPath());
        // the logged-out key is no longer accepted
        tracker.setSecurity("a2V5MQ==", table);
        assertNull(tracker.getSecurity("a2V5MQ=="));

        SecurityTable idle = new SecurityTable();
        idle.setMaxInactiveInterval(0);
        tracker.setSecurity("idle", idle);
        idle.setLastAccess(new java.util.Date(System.currentTimeMillis() - 1000));
        new SecurityCleanUpAgent().run();
        assertNull(tracker.getSecurityTable("idle"));
    }

    private static SecurityTable login(String user) {
        SecurityTable table = new SecurityTable();
        table.setUserName(user);
        table.setAppToken("SHOP");
        return table;
    }

    @Test
    void logoutOfOthersEndsTheOtherLoginsOfTheSameUserOnly() {
        newContext("shop");
        SecurityScopeTracker tracker = SecurityScopeTracker.getInstance();
        SecurityTable first = login("dave");
        SecurityTable other = login("erin");
        tracker.setSecurity("a2V5Mg==", first);
        tracker.setSecurity("a2V5Mw==", login("dave"));
        tracker.setSecurity("a2V5NA==", other);
        cookies.put(SecurityScopeTracker.getAppSecureCookieName(), "a2V5Mg");
        tracker.logout(page, "Others");
        assertNull(tracker.getSecurity("a2V5Mw=="));
        assertNull(tracker.getSecurityTable("a2V5Mw=="));
        assertSame(first, tracker.getSecurity(page));
        assertSame(other, tracker.getSecurity("a2V5NA=="));
        SecurityTable later = login("dave");
        tracker.setSecurity("a2V5NQ==", later);
        assertSame(later, tracker.getSecurity("a2V5NQ=="));
    }

    @Test
    void samlPinOnlyForApplicationsWithoutTheirOwnSettings() {
        assertNotNull(SamlServerConfigPin.adminConfigFor("CORPIDP", "cfsp"));
        assertNull(SamlServerConfigPin.adminConfigFor("corpIdp", "other"));
        assertTrue(SamlServerConfigPin.enter());
        assertTrue(SamlServerConfigPin.enter());
        SamlServerConfigPin.exit();
        assertTrue(SamlServerConfigPin.isPinned());
        SamlServerConfigPin.exit();
        assertFalse(SamlServerConfigPin.isPinned());
        ApplicationScope app = (ApplicationScope) FusionContext.getApplicationScope();
        app.getApplicationSettingsMap().put("security", Map.of("samlSettings", Map.of()));
        assertFalse(SamlServerConfigPin.enter());
    }
}
