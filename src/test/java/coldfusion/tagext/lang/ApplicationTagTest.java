/*
 * Writes JSP pages that each use the application tag with different settings and serves them from
 * the web application in Jetty. Each request returns one line: whether the application is new, its
 * session timeout, its include extensions, the session scope's class, and a hit counter kept in
 * that scope. The shared client keeps cookies, so successive requests in a test stay in one
 * session. Each page names its own application, so their states do not mix.
 */
package coldfusion.tagext.lang;

import static org.junit.jupiter.api.Assertions.*;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import coldfusion.server.JettyTestServer;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The application tag in JSP pages of the running server. */
class ApplicationTagTest {

    static final String HEAD = "<%@ page contentType=\"text/plain;charset=UTF-8\" import=\"coldfusion.runtime.*\" %>"
            + "<%@ taglib uri=\"http://coldfusion/tags\" prefix=\"cf\" %>";
    /**
     * Prints five comma-separated values. The last one adds one to hits in the session scope and
     * prints it, counting requests within a session.
     */
    static final String SHOW = "<%= ((ApplicationScope) request.getAttribute(\"application\")).isNew() %>,"
            + "<%= ((ApplicationScope) request.getAttribute(\"application\")).getApplicationSettingsMap().get(\"sessiontimeout\") %>,"
            + "<%= ((ApplicationScope) request.getAttribute(\"application\")).getApplicationSettingsMap().get(\"compileextforinclude\") %>,"
            + "<%= request.getAttribute(\"session\").getClass().getSimpleName() %>,"
            + "<% Scope s = (Scope) request.getAttribute(\"session\"); s.put(\"hits\", s.get(\"hits\") == null ? 1 : (Integer) s.get(\"hits\") + 1); %><%= s.get(\"hits\") %>";

    @TempDir
    static Path tmp;
    static Server server;
    static String base;
    static final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void start() throws Exception {
        Path root = Files.createDirectories(tmp.resolve("cfusion/lib")).getParent();
        Files.writeString(root.resolve("lib/license.properties"), "sn=\n");
        System.setProperty("coldfusion.rootDir", root.toString());
        JettyTestServer.webapp(tmp);
        // 0.5 days are 43200 seconds, and cfm, jsp and CFM reduce to CFM,JSP.
        page("shop.jsp", "<cf:application name=\"shop\" sessionmanagement=\"true\" sessiontimeout=\"0.5\" applicationtimeout=\"1\""
                + " loginstorage=\"session\" clientmanagement=\"true\" compileExtForInclude=\"cfm, jsp,CFM\"/>" + SHOW);
        // 0.00003 days are 2.592 seconds, shown as 2, so the fraction is dropped.
        page("brief.jsp", "<cf:application name=\"brief\" sessionmanagement=\"true\" sessiontimeout=\"0.00003\"/>" + SHOW);
        page("blog.jsp", "<cf:application name=\"blog\" sessionmanagement=\"true\"/>" + SHOW);
        page("plain.jsp", "<cf:application name=\"plain\" sessionmanagement=\"false\"/>" + SHOW);
        // Login storage in the session without session management is refused with a 500, and so is
        // an unknown storage value.
        page("refused.jsp", "<cf:application name=\"refused\" sessionmanagement=\"false\" loginstorage=\"session\"/>");
        page("badstorage.jsp", "<cf:application name=\"bad\" loginstorage=\"disk\"/>");
        server = JettyTestServer.start(tmp.resolve("webapp").toString(), tmp);
        base = JettyTestServer.base(server) + "/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static void page(String name, String body) throws Exception {
        Files.writeString(tmp.resolve("webapp").resolve(name), HEAD + body);
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void applicationIsConnectedOnceAndTheSessionKept() throws Exception {
        // days become seconds; the include extensions lose their repeats
        assertEquals("true,43200,CFM,JSP,SessionScope,1", get("shop.jsp").body().trim());
        // The same cookie brings back the same session, so hits is 2. The application already
        // exists, so it is no longer new.
        assertEquals("false,43200,CFM,JSP,SessionScope,2", get("shop.jsp").body().trim());
    }

    @Test
    void sessionEndsWhenIdleLongerThanItsTimeout() throws Exception {
        // A fresh client with its own cookies, so the counts start at 1 whatever other tests sent.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        HttpRequest brief = HttpRequest.newBuilder(URI.create(base + "brief.jsp")).build();
        HttpRequest blog = HttpRequest.newBuilder(URI.create(base + "blog.jsp")).build();
        assertTrue(browser.send(blog, HttpResponse.BodyHandlers.ofString()).body().trim().endsWith(",1"));
        // 0.00003 days are 2 seconds
        assertEquals("true,2,,SessionScope,1", browser.send(brief, HttpResponse.BodyHandlers.ofString()).body().trim());
        assertEquals("false,2,,SessionScope,2", browser.send(brief, HttpResponse.BodyHandlers.ofString()).body().trim());
        // 3.5 seconds idle, well past the 2-second timeout.
        Thread.sleep(3500);
        // A new session starts with hits at 1, while the application itself stays connected and is
        // not new.
        assertEquals("false,2,,SessionScope,1", browser.send(brief, HttpResponse.BodyHandlers.ofString()).body().trim());
        // the other application's session in the same browser lasts its own timeout
        assertTrue(browser.send(blog, HttpResponse.BodyHandlers.ofString()).body().trim().endsWith(",2"));
    }

    @Test
    void withoutSessionManagementThereIsNoSession() throws Exception {
        // Without session management the session is a NoOperScope that keeps nothing put into it,
        // so hits reads null. The timeout setting is null, while the unset extensions print as
        // empty.
        assertEquals("true,null,,NoOperScope,null", get("plain.jsp").body().trim());
        assertEquals(500, get("refused.jsp").statusCode());
        assertEquals(500, get("badstorage.jsp").statusCode());
    }
}
