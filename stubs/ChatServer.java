// Stand-in for the chat server, which can't be had here: it keeps in memory each message and file the SDK sends it, and lists them back.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Run: java stubs/ChatServer.java PORT. It listens on localhost only and handles one request at a time. */
public class ChatServer {
    private record StoredFile(String fileId, String type, byte[] content) {}

    private static final Pattern FILE_ID = Pattern.compile("\"fileId\":\"([^\"]*)\"");
    private static final List<String> messages = new CopyOnWriteArrayList<>();
    private static final List<StoredFile> files = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // POST keeps a message, unless it names a file that was never uploaded; GET lists the messages.
        server.createContext("/api/v1/messages", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 200, "[" + String.join(",", messages) + "]");
                return;
            }
            String message = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher fileId = FILE_ID.matcher(message);
            if (fileId.find() && files.stream().noneMatch(file -> file.fileId().equals(fileId.group(1)))) {
                answer(exchange, 400, "{\"error\":\"unknown fileId " + fileId.group(1) + "\"}");
                return;
            }
            messages.add(message);
            answer(exchange, 200, "{}");
        });
        // POST /api/v1/files/TYPE keeps the uploaded file under a new fileId; GET lists the files.
        server.createContext("/api/v1/files", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 200, files.stream()
                        .map(file -> String.format("{\"fileId\":\"%s\",\"type\":\"%s\",\"size\":%d}",
                                file.fileId(), file.type(), file.content().length))
                        .collect(Collectors.joining(",", "[", "]")));
                return;
            }
            byte[] content = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestURI().getPath().substring("/api/v1/files/".length());
            String fileId = "file-" + (files.size() + 1);
            files.add(new StoredFile(fileId, type, content));
            answer(exchange, 200, "{\"fileId\":\"" + fileId + "\"}");
        });
        server.start();
        System.out.println("Chat server stand-in on http://localhost:" + port);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
