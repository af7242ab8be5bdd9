/*
 * Seeds a MariaDB table and stored procedure, writes datasource settings and JSP pages into a
 * temporary webapp, and starts Jetty once for the whole class. Each test then fetches a page over
 * HTTP and checks its body or status code. The order inside start() matters: the database is ready
 * before any page exists, and the root folder property and pages are in place before the server
 * starts. Every test shares the static server, base and client. count() reads the table straight
 * over JDBC, so a refused statement can be shown never to have reached the database.
 */
package coldfusion.tagext.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import coldfusion.server.JettyTestServer;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Query and procedure parameters in JSP pages of the running server, on MariaDB (.ci/mariadb starts it). */
class QueryParamTagTest {

    /**
     * The tests use this URL both for their own JDBC setup and checks and as the datasource URL
     * written for the server.
     */
    static final String URL = "jdbc:mariadb://127.0.0.1:3307/cftest";
    /**
     * Prepended to every page by page(), so each page renders as UTF-8 plain text and can use the
     * cf prefix.
     */
    static final String TAGLIB = "<%@ page contentType=\"text/plain;charset=UTF-8\" %><%@ taglib uri=\"http://coldfusion/tags\" prefix=\"cf\" %>";

    @TempDir
    static Path tmp;
    static Server server;
    static String base;
    static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // Both the connection and the statement are closed before the server starts; the seed
        // leaves exactly three rows, which gateRefusesBeforeTheDatabaseSeesIt relies on.
        try (Connection c = DriverManager.getConnection(URL, "cf", "cf"); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS people");
            s.execute("CREATE TABLE people (name VARCHAR(20), age INT, born DATE, note VARCHAR(20))");
            s.execute("INSERT INTO people VALUES ('ann', 30, '1994-05-01', NULL), ('bob', 41, '1983-02-11', 'x'), ('cy', 12, '2012-07-30', NULL)");
            s.execute("DROP PROCEDURE IF EXISTS bump");
            // With a=5 and counter=7, the procedure sets doubled to 10 and counter to 12, which
            // proc.jsp prints as "10,12".
            s.execute("CREATE PROCEDURE bump(IN a INT, OUT doubled INT, INOUT counter INT) BEGIN SET doubled = a * 2; SET counter = counter + a; END");
        }
        // createDirectories returns tmp/cfusion/lib, so its parent tmp/cfusion is the root and lib
        // already exists for the two properties files.
        Path root = Files.createDirectories(tmp.resolve("cfusion/lib")).getParent();
        Files.writeString(root.resolve("lib/license.properties"), "sn=\n");
        // Defines three datasources: cftest with no arguments, bad with an argument alone, and
        // query whose URL already carries its own query string as well as arguments; the final
        // empty element ends the file with a newline.
        Files.writeString(root.resolve("lib/datasources.properties"), String.join("\n",
                "cftest.vendor=mariadb", "cftest.url=" + URL, "cftest.username=cf", "cftest.password=cf",
                "bad.vendor=mariadb", "bad.url=" + URL, "bad.args=allowLoadLocalInfile=true", "bad.username=cf", "bad.password=cf",
                "query.vendor=mariadb", "query.url=" + URL + "?useSSL=false", "query.args=allowLoadLocalInfile=true&sessionVariables=wait_timeout=77",
                "query.username=cf", "query.password=cf", ""));
        // Set before the server starts, so the pages run against this root and its datasource
        // file.
        System.setProperty("coldfusion.rootDir", root.toString());
        JettyTestServer.webapp(tmp, "query.jsp");
        // Traced on the seed: the list keeps ann, bob and cy; age >= 20 drops cy; born before 1990
        // drops ann (1994); the null parameter makes "NULL IS NULL" true, so the note test keeps
        // bob, giving [{name=bob}].
        page("params.jsp", "<cf:query datasource=\"cftest\" name=\"r\">SELECT name FROM people WHERE name IN (<cf:queryparam value=\"ann;bob;cy\" cfsqltype=\"cf_sql_varchar\" list=\"true\" separator=\";\"/>)"
                + " AND age >= <cf:queryparam value=\"20\" cfsqltype=\"CF_SQL_INTEGER\"/> AND born < <cf:queryparam value=\"1990-01-01\" cfsqltype=\"cf_sql_date\"/>"
                + " AND (note = <cf:queryparam value=\"x\" cfsqltype=\"cf_sql_varchar\" maxlength=\"5\"/> OR <cf:queryparam null=\"true\" cfsqltype=\"cf_sql_varchar\"/> IS NULL)</cf:query>${r}");
        page("toolong.jsp", "<cf:query datasource=\"cftest\">SELECT 1 FROM people WHERE name = <cf:queryparam value=\"abcdef\" maxlength=\"3\"/></cf:query>");
        page("badtype.jsp", "<cf:query datasource=\"cftest\">SELECT 1 FROM people WHERE name = <cf:queryparam value=\"a\" cfsqltype=\"cf_sql_words\"/></cf:query>");
        page("proc.jsp", "<cf:storedproc datasource=\"cftest\" procedure=\"bump\"><cf:procparam type=\"IN\" value=\"5\" cfsqltype=\"cf_sql_integer\"/>"
                + "<cf:procparam type=\"OUT\" cfsqltype=\"cf_sql_integer\" variable=\"doubled\"/><cf:procparam type=\"INOUT\" value=\"7\" cfsqltype=\"cf_sql_integer\" variable=\"counter\"/></cf:storedproc>${doubled},${counter}");
        page("procmissing.jsp", "<cf:storedproc datasource=\"cftest\" procedure=\"bump\"><cf:procparam type=\"IN\" cfsqltype=\"cf_sql_integer\"/></cf:storedproc>");
        // The bound value is followed by a second statement, which would remove the table if it
        // ran.
        page("drop.jsp", "<cf:query datasource=\"cftest\">SELECT name FROM people WHERE name = <cf:queryparam value=\"ann\"/>; DROP TABLE people</cf:query>");
        // The second statement sits inside a MySQL versioned comment rather than as plain SQL.
        page("exec.jsp", "<cf:query datasource=\"cftest\">SELECT name FROM people /*!50000 ; DELETE FROM people */</cf:query>");
        page("blocked.jsp", "<cf:query datasource=\"bad\">SELECT 1</cf:query>");
        page("urlquery.jsp", "<cf:query datasource=\"query\" name=\"r\">SELECT @@wait_timeout AS t</cf:query>${r}");

        server = JettyTestServer.start(tmp.resolve("webapp").toString(), tmp);
        base = JettyTestServer.base(server) + "/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Overwrites any page of the same name, always with TAGLIB in front of the body.
     */
    private static void page(String name, String body) throws Exception {
        Files.writeString(tmp.resolve("webapp").resolve(name), TAGLIB + body);
    }

    private static HttpResponse<String> get(String path) throws Exception {
        // The status is not checked here, so a 500 response still returns normally and tests can
        // read its status code and body.
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Throws if the table is gone, so a dropped table fails the test as well as deleted rows do.
     */
    private static int count() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "cf", "cf"); Statement s = c.createStatement();
                var rs = s.executeQuery("SELECT COUNT(*) FROM people")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void queryParametersAreBoundInTheirPlaces() throws Exception {
        assertEquals("[{name=bob}]", get("params.jsp").body().trim());
        // The comma is encoded as %2C, so "ann,cy" arrives as one value of the names parameter.
        String names = URLEncoder.encode("ann,cy", StandardCharsets.UTF_8);
        assertEquals("[{name=ann, age=30}, {name=cy, age=12}]", get("query.jsp?names=" + names + "&minAge=10").body().trim());
    }

    @Test
    void tooLongValueAndUnknownTypeAreRefused() throws Exception {
        // The value "abcdef" has 6 characters against a maxlength of 3.
        assertEquals(500, get("toolong.jsp").statusCode());
        assertEquals(500, get("badtype.jsp").statusCode());
    }

    @Test
    void storedProcedureReturnsOutAndInoutValues() throws Exception {
        assertEquals("10,12", get("proc.jsp").body().trim());
        // The IN parameter has no value attribute, and the page's error text must name that
        // attribute.
        HttpResponse<String> missing = get("procmissing.jsp");
        assertEquals(500, missing.statusCode());
        assertTrue(missing.body().contains("requires the attribute value"), missing.body());
    }

    @Test
    void gateRefusesBeforeTheDatabaseSeesIt() throws Exception {
        assertEquals(500, get("drop.jsp").statusCode());
        assertEquals(500, get("exec.jsp").statusCode());
        // Still 3 rows shows that neither the DROP nor the DELETE ran.
        assertEquals(3, count());
    }

    @Test
    void argumentsCountOnlyForAUrlWithoutAQuery() throws Exception {
        HttpResponse<String> blocked = get("blocked.jsp");
        assertEquals(500, blocked.statusCode());
        // The refusal names the argument, which the bad datasource passes with a plain URL.
        assertTrue(blocked.body().contains("allowLoadLocalInfile"), blocked.body());
        // the URL's own query is used alone, so the arguments are neither checked nor passed on
        HttpResponse<String> urlQuery = get("urlquery.jsp");
        assertEquals(200, urlQuery.statusCode());
        assertNotEquals("[{t=77}]", urlQuery.body().trim());
    }
}
