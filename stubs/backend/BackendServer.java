// Stands in for the app's backend server at R.string.host: a small HTTP server on 127.0.0.1 that
// keeps every POSTed JSON body (in memory per path, and appended to <dir>/<path>.jsonl, dir from
// the property backend.dir, default target/backend) and answers it back with 200.
// Run: java -cp <classes> backend.BackendServer [port]   (port also from -Dbackend.port; 8765)
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BackendServer {

    public static final int DEFAULT_PORT = 8765;

    private static HttpServer server;
    private static final Map<String, List<String>> RECEIVED = new HashMap<>();

    private BackendServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("backend.port", DEFAULT_PORT);
        start(port);
        System.out.println("Backend listening on http://127.0.0.1:" + port + "/");
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", BackendServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    /** The bodies received so far on a path such as "store_user", oldest first. */
    public static List<String> received(String path) {
        synchronized (RECEIVED) {
            List<String> bodies = RECEIVED.get(path);
            return bodies == null ? new ArrayList<String>() : new ArrayList<>(bodies);
        }
    }

    public static void clear() {
        synchronized (RECEIVED) {
            RECEIVED.clear();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String text = new String(body, StandardCharsets.UTF_8);
            synchronized (RECEIVED) {
                List<String> bodies = RECEIVED.get(path);
                if (bodies == null) RECEIVED.put(path, bodies = new ArrayList<>());
                bodies.add(text);
                File dir = new File(System.getProperty("backend.dir", "target/backend"));
                dir.mkdirs();
                try (OutputStream out = new FileOutputStream(new File(dir, path.replace('/', '_') + ".jsonl"), true)) {
                    out.write((text.replace("\n", " ") + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            if (body.length > 0) exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }
}
