/*
 * Stand-in for the local licence service, which can't be had here. It always refuses: every
 * request gets HTTP 403, so the backup service runs in its demo state.
 *
 * Run: java stubs/license-server/licenseserver/LicenseServer.java ["tool name"]
 * It writes its port where the service looks: <temp>/<tool name>/MyAspNetApp/port.txt, or
 * <app.port.dir>/MyAspNetApp/port.txt when -Dapp.port.dir is set.
 */
package licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LicenseServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? args[0] : "Contoso Imap Backup");
        System.out.println("Licence stand-in refusing on port " + server.getAddress().getPort());
    }

    public static HttpServer start(String toolName) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "Licence refused: this stand-in has no valid licence."
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        String portDir = System.getProperty("app.port.dir");
        Path portFile;
        if (portDir != null) {
            portFile = Paths.get(portDir, "MyAspNetApp", "port.txt");
        } else {
            String tmp = System.getenv().getOrDefault("TEMP",
                    System.getenv().getOrDefault("TMP", System.getProperty("java.io.tmpdir")));
            portFile = Paths.get(tmp, toolName, "MyAspNetApp", "port.txt");
        }
        Files.createDirectories(portFile.getParent());
        Files.writeString(portFile, String.valueOf(server.getAddress().getPort()));
        System.out.println("Port written to " + portFile);
        return server;
    }
}
