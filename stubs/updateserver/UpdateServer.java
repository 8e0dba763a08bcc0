/*
 * Stand-in for the game's update server (not rebuilt): a JDK HTTP server on 127.0.0.1 that answers
 * /serverlist/versionGet.php with the version it is given and serves that version's update.zip at
 * /anheiupdatev<version>/update.zip from the bytes it is given. Point Constants.VERSION_URL at
 * versionUrl() and Constants.UPDATE_URL at updateUrl(). A test may set versionHold to keep the
 * version answer back until it counts down; stop() lets it go.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

public class UpdateServer {
    private final HttpServer server;
    public volatile CountDownLatch versionHold = new CountDownLatch(0);

    public UpdateServer(String version, byte[] updateZip) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/serverlist/versionGet.php", exchange -> {
            try {
                versionHold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reply(exchange, version.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/anheiupdatev" + version + "/update.zip", exchange -> reply(exchange, updateZip));
        server.start();
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public String versionUrl() {
        return base() + "/serverlist/versionGet.php";
    }

    public String updateUrl() {
        return base() + "/anheiupdatev";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        versionHold.countDown();
        server.stop(0);
    }
}
