/*
 * Runs the project's web application in Jetty with its index page and one extra page that includes
 * it. One shared client sends real HTTP requests to check the JSP licence gate, the REST invokers
 * and the error page. The server root is set by system property before Jetty starts. Some state
 * lasts the whole run, such as the licence service and a ping counter.
 */
package coldfusion.server;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web application in Jetty, as the README's command runs it, on a free loopback port. */
class WebAppTest {

    @TempDir
    static Path tmp;
    static Server server;
    static String base;
    static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // The root is tmp/cfusion, with the licence file in its lib folder.
        Path root = Files.createDirectories(tmp.resolve("cfusion/lib")).getParent();
        Files.writeString(root.resolve("lib/license.properties"), "sn=\n");
        System.setProperty("coldfusion.rootDir", root.toString());
        JettyTestServer.webapp(tmp, "index.jsp");
        // This page includes index.jsp, so the JSP check is also met through an include and not
        // only on a direct request.
        Files.writeString(tmp.resolve("webapp/including.jsp"), "<%@ page contentType=\"text/plain;charset=UTF-8\" %>Including. <jsp:include page=\"/index.jsp\"/>");
        server = JettyTestServer.start(tmp.resolve("webapp").toString(), tmp);
        base = JettyTestServer.base(server);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        // stopping the web application stops the server's services
        assertNull(ServiceFactory.getLicenseService());
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void jspPagePassesTheLicenceGateOfTheTrialEdition() throws Exception {
        assertTrue(ServiceFactory.getLicenseService().allowJSP());
        HttpResponse<String> page = send(HttpRequest.newBuilder(URI.create(base + "/index.jsp")));
        assertEquals(200, page.statusCode());
        assertEquals("Hello from a JSP page, 42.", page.body().trim());
        HttpResponse<String> including = send(HttpRequest.newBuilder(URI.create(base + "/including.jsp")));
        // The body is passed as the failure message, so a server error shows its text.
        assertEquals(200, including.statusCode(), including.body());
        assertEquals("Including. Hello from a JSP page, 42.", including.body().trim());
    }

    @Test
    void restMethodsRunThroughTheServersInvokers() throws Exception {
        assertEquals("Hello, Ann", send(HttpRequest.newBuilder(URI.create(base + "/rest/greeting?name=Ann"))).body());
        // form parameters match in any case
        HttpResponse<String> posted = send(HttpRequest.newBuilder(URI.create(base + "/rest/greeting"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("NAME=Bob")));
        assertEquals("Posted Bob", posted.body());
        // a void method without parameters gives 204
        int before = Integer.parseInt(send(HttpRequest.newBuilder(URI.create(base + "/rest/greeting/pings"))).body());
        assertEquals(204, send(HttpRequest.newBuilder(URI.create(base + "/rest/greeting/ping")).POST(HttpRequest.BodyPublishers.noBody())).statusCode());
        assertEquals(before + 1, Integer.parseInt(send(HttpRequest.newBuilder(URI.create(base + "/rest/greeting/pings"))).body()));
    }

    @Test
    void failureIsHtmlOnlyWhenOnlyHtmlIsAccepted() throws Exception {
        // With only HTML accepted, the failure becomes an HTML page with its message escaped, so
        // <on purpose> arrives as entities.
        HttpResponse<String> html = send(HttpRequest.newBuilder(URI.create(base + "/rest/greeting/fail")).header("Accept", "text/html"));
        assertEquals(500, html.statusCode());
        assertTrue(html.body().contains("failed &lt;on purpose&gt;"), html.body());
        // When JSON is accepted as well, the body leaves the message out.
        HttpResponse<String> other = send(HttpRequest.newBuilder(URI.create(base + "/rest/greeting/fail")).header("Accept", "text/html, application/json"));
        assertEquals(500, other.statusCode());
        assertFalse(other.body().contains("on purpose"));
    }
}
