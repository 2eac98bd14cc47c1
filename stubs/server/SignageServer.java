// Stand-in for the signage server, which is not rebuilt here (a server that commands screens).
// JDK only, run as a single-file program: java stubs/server/SignageServer.java PORT FOLDER
// (port 0 takes a free one). It listens on 127.0.0.1 only.
// - POST /api/device/sync prints the request's body and answers FOLDER/playlist.json, plus, once,
//   the commands of FOLDER/commands.json (a JSON array), which it then deletes.
// - GET /media/<file> serves FOLDER/media/<file>.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

public class SignageServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]),
                body -> System.out.println("[server] sync " + body));
        System.out.println("[server] listening on " + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path folder, Consumer<String> onSync) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/device/sync", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", new byte[0]);
                return;
            }
            onSync.accept(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer;
            try {
                answer = answer(folder);
            } catch (IOException e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/media/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/media/".length());
            Path file = folder.resolve("media").resolve(name).normalize();
            if (name.contains("/") || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            String type = Files.probeContentType(file);
            send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
        });
        server.start();
        return server;
    }

    /** The playlist, with the pending commands spliced in before its closing brace. */
    private static synchronized String answer(Path folder) throws IOException {
        String playlist = Files.readString(folder.resolve("playlist.json")).trim();
        Path commands = folder.resolve("commands.json");
        if (!Files.exists(commands)) return playlist;
        String list = Files.readString(commands).trim();
        Files.delete(commands);
        return playlist.substring(0, playlist.lastIndexOf('}')) + ", \"commands\": " + list + "}";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
