/*
 * Stand-in for the RaldaNor auth API (the licence server behind app.ui.AuthClient), for local runs
 * only. It refuses every request: each answer is an HTTP 4xx with an unsigned JSON body, so
 * AuthClient reports "Auth API rejected the request (HTTP ...)" and no login passes. It holds no
 * key and cannot sign anything.
 *
 * Start: java stubs/LicenseServer.java PORT
 * Then point the client at it: -Draldanor.auth.baseUrl=http://localhost:PORT/api/v1
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public final class LicenseServer {
    /**
     * The endpoints AuthClient posts to, below whatever base path the client is given.
     */
    private static final List<String> endpoints = List.of("/auth/login", "/auth/logout");

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java stubs/LicenseServer.java PORT");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseServer::refuse);
        server.start();
        System.out.println("Licence stand-in refusing all requests on http://localhost:"
                + server.getAddress().getPort());
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body;
        try (InputStream input = exchange.getRequestBody()) {
            body = input.readAllBytes();
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");

        int status;
        String message;
        String endpoint = endpoints.stream().filter(path::endsWith).findFirst().orElse(null);
        if (endpoint == null) {
            status = 404;
            message = "Unknown endpoint " + path;
        } else if (!"POST".equals(method)) {
            status = 405;
            message = endpoint + " takes POST, not " + method;
            exchange.getResponseHeaders().set("Allow", "POST");
        } else if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("application/json")
                || body.length == 0) {
            status = 400;
            message = endpoint + " needs a JSON body";
        } else {
            status = 403;
            message = "This stand-in grants no licence (" + endpoint + " refused)";
        }
        System.out.println(method + " " + path + " (" + body.length + " bytes) -> " + status + " " + message);

        byte[] response = ("{\"ok\":false,\"message\":\"" + escape(message) + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(response);
        }
    }

    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
