// Stand-in for the chat server, which can't be had here: it keeps in memory each message and file the SDK sends it, and lists them back.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Run: java stubs/ChatServer.java PORT. It listens on localhost only. */
public class ChatServer {
    private static final Pattern FILE_ID = Pattern.compile("\"fileId\":\"([^\"]*)\"");
    private static final List<String> messages = new CopyOnWriteArrayList<>();
    private static final List<String> fileList = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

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
            if (fileId.find() && !files.containsKey(fileId.group(1))) {
                answer(exchange, 400, "{\"error\":\"unknown fileId " + fileId.group(1) + "\"}");
                return;
            }
            messages.add(message);
            answer(exchange, 200, "{}");
        });
        // POST /api/v1/files/TYPE keeps the uploaded file under a new fileId; GET lists the files.
        server.createContext("/api/v1/files", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 200, "[" + String.join(",", fileList) + "]");
                return;
            }
            byte[] content = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestURI().getPath().substring("/api/v1/files/".length());
            String fileId;
            synchronized (files) {
                fileId = "file-" + (files.size() + 1);
                files.put(fileId, content);
            }
            fileList.add(String.format("{\"fileId\":\"%s\",\"type\":\"%s\",\"size\":%d}", fileId, type, content.length));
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
