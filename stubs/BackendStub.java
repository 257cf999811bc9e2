package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the token gateway and the mapping and symbol file collector, JDK only.
 * Run: java stubs/BackendStub.java PORT DIR CLIENT_ID CLIENT_SECRET
 */
public class BackendStub {
    private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?[^\\n]*\\r\\n\\r\\n",
            Pattern.DOTALL);

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3]);
    }

    public static HttpServer start(int port, Path dir, String clientId, String secret) throws IOException {
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/oauth2/v1/token", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!body.matches(".*\"client_id\":\"" + Pattern.quote(clientId) + "\".*")
                    || !body.matches(".*\"client_secret\":\"" + Pattern.quote(secret) + "\".*")) {
                answer(ex, 401, "{\"error\":\"invalid_client\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer(ex, 200, "{\"access_token\":\"" + token + "\"}");
        });
        server.createContext("/symbol/v1/upload", ex -> {
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                answer(ex, 401, "{\"code\":401,\"message\":\"invalid token\"}");
                return;
            }
            // ISO-8859-1 keeps each byte of the file as one char
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Map<String, String> parts = new HashMap<>();
            for (String part : body.split("\r\n--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9)))) {
                Matcher m = PART.matcher(part);
                if (m.find()) {
                    parts.put(m.group(1), part.substring(m.end()));
                    parts.put("filename", m.group(3) != null ? m.group(3) : parts.get("filename"));
                }
            }
            Path file = dir.resolve(parts.get("appid") + "/" + parts.get("version") + "/"
                    + ("1".equals(parts.get("type")) ? "mapping/" : "symbol/") + parts.get("filename"));
            Files.createDirectories(file.getParent());
            Files.write(file, parts.get("file").getBytes(StandardCharsets.ISO_8859_1));
            answer(ex, 200, "{\"code\":0,\"message\":\"success\"}");
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }
}
