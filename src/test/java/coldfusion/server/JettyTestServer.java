package coldfusion.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.eclipse.jetty.ee10.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/** Test helper: runs a web application folder in Jetty, with the JSP container, on a free loopback port. */
public final class JettyTestServer {

    private JettyTestServer() {
    }

    /** tmp/webapp with the project's WEB-INF/web.xml and WEB-INF/cf.tld and the named files of its web application. */
    public static void webapp(Path tmp, String... files) throws IOException {
        Path webapp = Files.createDirectories(tmp.resolve("webapp/WEB-INF")).getParent();
        for (String f : Stream.concat(Stream.of("WEB-INF/web.xml", "WEB-INF/cf.tld"), Stream.of(files)).toList()) {
            Files.copy(Path.of("002_coldfusion/src/main/webapp", f), webapp.resolve(f));
        }
    }

    /** Starts the application (Jetty's work folder under tmp). */
    public static Server start(String webapp, Path tmp) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext context = new WebAppContext(webapp, "/");
        context.setParentLoaderPriority(true);
        context.setTempDirectory(Files.createDirectories(tmp.resolve("jetty")).toFile());
        context.addServletContainerInitializer(new JettyJasperInitializer());
        server.setHandler(context);
        server.start();
        return server;
    }

    /** The started server's address, without a trailing slash. */
    public static String base(Server server) {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}
