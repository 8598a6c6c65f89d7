import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the update server behind UpdateManager.ENDPOINT, which cannot be had here. Each
 * request reads the releases file afresh: a JSON object keyed by package name, each holding that
 * package's latest release in the fields UpdateInfo.fromJson reads. It answers that release,
 * 304 when the caller's versionCode is already the latest, or 404 with {code, message} for an
 * unknown package.
 * Run from the project root: java stubs/UpdateServer.java PORT [RELEASES_JSON]
 */
public class UpdateServer {
    static final String PATH = "/wp-json/appvendor/v1/app/update";

    public static void main(String[] args) throws IOException {
        Path releases = Path.of(args.length > 1 ? args[1] : "stubs/releases.json");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext(PATH, exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            String release = objectAt(Files.readString(releases), query.get("package"));
            int status = 200;
            if (release == null) {
                status = 404;
                release = "{\"code\":\"unknown_package\",\"message\":\"No releases for this package\"}";
            } else {
                Matcher latest = Pattern.compile("\"latest_version_code\"\\s*:\\s*(\\d+)").matcher(release);
                if (latest.find() && Integer.parseInt(query.getOrDefault("versionCode", "0"))
                        >= Integer.parseInt(latest.group(1))) {
                    exchange.sendResponseHeaders(304, -1);
                    exchange.close();
                    return;
                }
            }
            byte[] bytes = release.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Update stand-in listening on http://127.0.0.1:" + args[0] + PATH);
    }

    /** The text of the object stored under key, found by matching braces outside strings. */
    static String objectAt(String json, String key) {
        if (key == null) return null;
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\\{").matcher(json);
        if (!m.find()) return null;
        int depth = 0;
        boolean inString = false;
        for (int i = m.end() - 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return json.substring(m.end() - 1, i + 1);
            }
        }
        return null;
    }
}
