/*
 * Stand-in for the asset bucket (rich notification images) and the Meldelix ad server (HTML
 * creatives): a static file server for stubs/www on the port that res/values/strings.xml names.
 * By hand, from the project root: java stubs/server/StubServer.java
 * The tests start it in-process. Unknown paths give 404.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {

    public static final int PORT = 8765;

    private final HttpServer mServer;
    /** Each request served, as its path and query, for reading back. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public StubServer(Path root) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        mServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        mServer.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(base) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new StubServer(Paths.get(args.length > 0 ? args[0] : "stubs/www"));
        System.out.println("Serving on http://localhost:" + PORT);
    }
}
