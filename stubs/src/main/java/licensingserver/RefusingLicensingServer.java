package licensingserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licensing server, which this project does not have: a small HTTP server on
 * loopback that refuses every request with HTTP 400 and the error body LicensingHttpRequests
 * parses, code 101010 (the serial number cannot be decoded). Runs point the client at it with
 * -Dcoldfusion.license.server=http://127.0.0.1:PORT/ and the client's override token.
 */
public class RefusingLicensingServer {

    static final String REFUSAL = "{\"errorCode\":\"101010\",\"message\":\"refused\"}";

    private final HttpServer server;

    public RefusingLicensingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(400, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RefusingLicensingServer s = new RefusingLicensingServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Refusing licensing server on http://127.0.0.1:" + s.getPort() + "/");
    }
}
