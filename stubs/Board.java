// Stands in for the agile board's server: its sign-in and its video-prompt routes, parts in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Board {
    /** Parts by "id/number". */
    public final Map<String, byte[]> parts = new ConcurrentHashMap<>();
    public final HttpServer server;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final String folder;

    private Board(int port, String folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Board start(int port) throws IOException {
        return new Board(port, System.getProperty("java.io.tmpdir"));
    }

    public static void main(String[] args) throws IOException {
        new Board(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] route = exchange.getRequestURI().getPath().split("/");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (route.length == 0) {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
            answer(exchange, 200, "<p>Signed in to the board.</p>");
        } else if (route.length < 5 || !route[2].equals("video-prompts")) {
            answer(exchange, 404, "{\"error\":\"not found\"}");
        } else if (cookie == null || Arrays.stream(cookie.split(";\\s*"))
                .noneMatch(c -> c.startsWith("session=") && sessions.contains(c.substring(8)))) {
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
        int count = Integer.parseInt(field(json, "parts"));
        long bytes = Long.parseLong(field(json, "bytes"));
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        boolean whole = true;
        for (int number = 0; number < count; number++) {
            byte[] part = parts.get(id + "/" + number);
            whole &= part != null;
            if (part != null) joined.write(part);
        }
        if (!whole || joined.size() != bytes) {
            answer(exchange, 400, "{\"error\":\"parts missing or not " + bytes + " bytes\"}");
            return;
        }
        File file = new File(folder, id + ".mp4");
        Files.write(file.toPath(), joined.toByteArray());
        System.out.println("received " + file + ", " + bytes + " bytes in " + count
                + " parts, note " + field(json, "note"));
        String origin = "http://" + exchange.getRequestHeaders().getFirst("Host");
        answer(exchange, 200,
                "{\"status\":\"sent\",\"sessionUrl\":\"" + origin + "/sessions/" + id + "\"}");
    }

    /** A JSON field's raw value: a number or a quoted string. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\":(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}]*)")
                .matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
