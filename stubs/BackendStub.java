// Stand-in for the app's backend (client.service.example, client.acme.example, app.service.example)
// and for the crash reporter's server (crash.service.example): one HTTPS server on this machine,
// serving the accounts of stubs/users.csv with the certificate of stubs/backend.p12. The JVM is
// pointed at it by -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=stubs/backend.p12.
// Run it from the project's root with `java stubs/BackendStub.java` (port 443), or in-process.
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStub {
    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    // username -> password, role, e-mail
    private final Map<String, String[]> users = new HashMap<>();
    // bearer token -> username
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    // username -> push token
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final List<String> resets = new CopyOnWriteArrayList<>();
    private final List<String> reports = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("Backend stand-in listening");
    }

    public BackendStub(int port) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs", "users.csv"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] fields = line.split(",");
                users.put(fields[0], new String[]{fields[1], fields[2], fields[3]});
            }
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs", "backend.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // each exchange, TLS handshake included, on its own thread, so that one slow client holds up no other
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/v1/mobile_auth/", post(x -> auth(body(x))));
        server.createContext("/v1/mobile_push_token/", post(this::storePushToken));
        server.createContext("/v1/mobile_push_token_erase/", post(x -> erasePushToken(body(x))));
        server.createContext("/admin/recover_password/", post(x -> recoverPassword(body(x))));
        server.createContext("/api/1/envelope/", post(this::crashReport));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The push token stored for a user, or null. */
    public String pushTokenOf(String username) {
        return pushTokens.get(username);
    }

    /** The users whose password reset was asked for, in order. */
    public List<String> resets() {
        return resets;
    }

    /** Each item of the crash reports received, as "type environment". */
    public List<String> reports() {
        return reports;
    }

    private interface Answer {
        String apply(HttpExchange exchange) throws IOException;
    }

    private static HttpHandler post(Answer answer) {
        return exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
            } else {
                byte[] out = answer.apply(exchange).getBytes(UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, out.length);
                exchange.getResponseBody().write(out);
            }
            exchange.close();
        };
    }

    private String auth(String json) {
        String username = field(json, "username");
        String[] user = users.get(username);
        if (user == null || !user[0].equals(field(json, "password"))) {
            return result("FAIL");
        }
        if (user[1].equals("admin")) {
            return result("ADMIN");
        }
        byte[] token = new byte[20];
        random.nextBytes(token);
        String bearer = HexFormat.of().formatHex(token);
        sessions.put(bearer, username);
        return "{\"result\":\"SUCCESS\",\"token\":{\"token\":\"" + bearer + "\"}}";
    }

    private String storePushToken(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String username = authorization == null ? null : sessions.get(authorization.replaceFirst("^Bearer ", ""));
        String token = field(body(exchange), "token");
        if (username == null || token == null) {
            return result("NOT_AUTHORIZED");
        }
        pushTokens.put(username, token);
        return result("SUCCESS");
    }

    private String erasePushToken(String json) {
        String token = field(json, "token");
        return result(token != null && pushTokens.values().remove(token) ? "SUCCESS" : "NOT_FOUND");
    }

    private String recoverPassword(String form) {
        for (String pair : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2 && keyValue[0].equals("email")) {
                String email = URLDecoder.decode(keyValue[1], UTF_8);
                users.forEach((username, user) -> {
                    if (user[2].equalsIgnoreCase(email)) {
                        resets.add(username);
                    }
                });
            }
        }
        return result("SUCCESS");
    }

    // A Sentry envelope: a header line, then for each item a header line and a JSON payload line
    private String crashReport(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String[] lines = new String(in.readAllBytes(), UTF_8).split("\n");
        // Each item header line is paired with exactly one following line as its payload. In
        // Sentry's own envelope format, an item header can give a length, and the payload may then
        // span several lines or be binary, which this loop would misread. Unlike Sentry's server,
        // the stub also checks no auth key before recording a report.
        for (int i = 1; i + 1 < lines.length; i += 2) {
            reports.add(field(lines[i], "type") + " " + field(lines[i + 1], "environment"));
        }
        return "{}";
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), UTF_8);
    }

    private static String result(String result) {
        return "{\"result\":\"" + result + "\"}";
    }

    /** The first string value of the key in a JSON text, unescaped; null when it has none. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        Function<String, String> unescape = e -> switch (e.charAt(0)) {
            case 'u' -> String.valueOf((char) Integer.parseInt(e.substring(1), 16));
            case 'n' -> "\n";
            case 't' -> "\t";
            case 'r' -> "\r";
            case 'b' -> "\b";
            case 'f' -> "\f";
            default -> e;
        };
        return escape.replaceAll(r -> Matcher.quoteReplacement(unescape.apply(r.group(1))));
    }
}
