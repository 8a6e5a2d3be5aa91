// Stand-in for the maker's content server: a static file server (JDK built-in HTTP server) that
// serves the files of a content folder (stubs/content by default) as they are, over plain HTTP
// on 127.0.0.1. Run: java stubs/contentserver/ContentServer.java [port] [folder]
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ContentServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_FOLDER = "stubs/content";

    private final HttpServer server;

    private ContentServer(HttpServer server) {
        this.server = server;
    }

    /** Serves stubs/content (relative to the working directory) on the port; 0 picks a free one. */
    public static ContentServer start(int port) throws IOException {
        return start(port, new File(DEFAULT_FOLDER));
    }

    public static ContentServer start(int port, File folder) throws IOException {
        final Path root = folder.getCanonicalFile().toPath();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
        return new ContentServer(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Base URI of the served folder, ending in "/". */
    public String getUri() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(Path root, HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                sendError(exchange, 405, "Method not allowed");
            } else if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                sendError(exchange, 404, "Not found");
            } else {
                String type = Files.probeContentType(file);
                exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                if (method.equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, Files.size(file));
                    try (OutputStream body = exchange.getResponseBody()) {
                        Files.copy(file, body);
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ContentServer server = start(port, new File(args.length > 1 ? args[1] : DEFAULT_FOLDER));
        System.out.println("Serving " + (args.length > 1 ? args[1] : DEFAULT_FOLDER) + " on " + server.getUri());
    }
}
