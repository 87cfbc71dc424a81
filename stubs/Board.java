// Stands in for the agile board's server: its sign-in and its video-prompt routes, parts in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Board {
    /** Parts by "id/number". */
    public final Map<String, byte[]> parts = new ConcurrentHashMap<>();
    public final HttpServer server;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private static String folder = System.getProperty("java.io.tmpdir");

    private Board(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Board start(int port) throws IOException {
        return new Board(port);
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 1) folder = args[1];
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] route = exchange.getRequestURI().getPath().split("/");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (route.length == 0) {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
            answer(exchange, 200, "signed in");
        } else if (route.length < 5) {
            answer(exchange, 404, "{}");
        } else if (cookie == null || sessions.stream().noneMatch(s -> cookie.contains("session=" + s))) {
            answer(exchange, 401, "{\"error\":\"sign in first\"}");
        } else if (route[4].equals("parts")) {
            parts.put(route[3] + "/" + route[5], exchange.getRequestBody().readAllBytes());
            answer(exchange, 200, "{}");
        } else {
            send(exchange, route[3]);
        }
    }

    private void send(HttpExchange exchange, String id) throws IOException {
        String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        long count = field(json, "parts");
        long bytes = field(json, "bytes");
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int number = 0; number < count; number++) {
            byte[] part = parts.get(id + "/" + number);
            if (part == null) count = -1;
            else joined.write(part);
        }
        if (count < 0 || joined.size() != bytes) {
            answer(exchange, 400, "{\"error\":\"parts missing or not " + bytes + " bytes\"}");
            return;
        }
        File file = new File(folder, id + ".mp4");
        Files.write(file.toPath(), joined.toByteArray());
        System.out.println("received " + file + " from " + json);
        String origin = "http://" + exchange.getRequestHeaders().getFirst("Host");
        answer(exchange, 200,
                "{\"status\":\"sent\",\"sessionUrl\":\"" + origin + "/sessions/" + id + "\"}");
    }

    private static long field(String json, String name) {
        return Long.parseLong(json.replaceAll(".*\"" + name + "\":(\\d+).*", "$1"));
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
