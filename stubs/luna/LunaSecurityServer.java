// Stand-in for the Luna security web service, the server that the library's realm calls.
// It serves the accounts of a properties file on localhost only, answering in JSON.
// Run: java stubs/luna/LunaSecurityServer.java stubs/users.properties [port]
package luna;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class LunaSecurityServer {

    static final String BASE = "/luna/security/service";

    /** What the cache calls purged, and for whom, in the order they came. */
    public static final List<String> PURGED = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 1 ? Integer.parseInt(args[1]) : 8180, args[0]);
        System.out.println("Luna security stand-in on http://localhost:" + server.getAddress().getPort() + BASE);
    }

    public static HttpServer start(int port, String dataFile) throws IOException {
        Properties users = new Properties();
        try (FileReader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, exchange -> {
            try {
                handle(exchange, users);
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 500, message(e.toString()));
            }
        });
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange, Properties users) throws Exception {
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        if ("POST".equals(exchange.getRequestMethod())) {
            Document token;
            try (InputStream body = exchange.getRequestBody()) {
                token = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body);
            }
            String username = field(token, "username");
            String password = field(token, "password");
            String refusal = refusal(users, username, password);
            if (path.equals("/authc")) {
                System.out.println("login " + username + " from " + field(token, "ipAddress") + ": " + (refusal == null ? "ok" : refusal));
                answer(exchange, 200, refusal != null ? refused(refusal) : "{\"authenticated\":true,\"user\":" + user(users, username) + "}");
            } else if (path.equals("/cache/authz/purge") || path.startsWith("/cache/authc/")) {
                refusal = superAdminRefusal(users, username, password);
                if (refusal == null) {
                    String purged = path.equals("/cache/authz/purge") ? "authz for all" : "authc for " + path.substring("/cache/authc/".length());
                    PURGED.add(purged);
                    System.out.println("purged " + purged + " by " + username);
                }
                answer(exchange, 200, refusal != null ? refused(refusal) : "{\"authenticated\":true}");
            } else {
                answer(exchange, 404, message("No such call: " + path));
            }
            return;
        }
        String[] authc = new String(Base64.getDecoder().decode(String.valueOf(exchange.getRequestHeaders().getFirst("Authc"))),
                StandardCharsets.UTF_8).split(":", 2);
        if (authc.length < 2 || superAdminRefusal(users, authc[0], authc[1]) != null) {
            answer(exchange, 401, message("Authc must name a super admin"));
        } else if (path.equals("/checkSsl")) {
            answer(exchange, 200, String.valueOf(Boolean.parseBoolean(users.getProperty("checkSsl"))));
        } else {
            String username = path.startsWith("/authz/") ? path.substring("/authz/".length()) : path.substring(1);
            if (users.getProperty(username + ".password") == null) {
                answer(exchange, 404, message("Unknown user: " + username));
            } else if (path.startsWith("/authz/")) {
                answer(exchange, 200, "{\"roles\":" + list(users, username + ".roles") + ",\"permissions\":" + list(users, username + ".permissions")
                        + ",\"superAdmin\":" + isSuperAdmin(users, username) + ",\"credentialsId\":" + users.getProperty(username + ".credentialsId") + "}");
            } else {
                answer(exchange, 200, user(users, username));
            }
        }
    }

    /** Why this username and password are refused, or null when they are right. */
    static String refusal(Properties users, String username, String password) {
        String expected = users.getProperty(username + ".password");
        if (expected == null) {
            return "Unknown user: " + username;
        }
        return expected.equals(password) ? null : "Wrong password for user: " + username;
    }

    /** As refusal, and refused too when the user is not a super admin. */
    static String superAdminRefusal(Properties users, String username, String password) {
        String refusal = refusal(users, username, password);
        return refusal != null || isSuperAdmin(users, username) ? refusal : username + " is not a super admin";
    }

    static boolean isSuperAdmin(Properties users, String username) {
        return Boolean.parseBoolean(users.getProperty(username + ".superAdmin"));
    }

    static String field(Document token, String name) {
        return token.getElementsByTagName(name).item(0).getTextContent();
    }

    static String user(Properties users, String username) {
        return "{\"username\":" + quote(username) + ",\"credentialsId\":" + users.getProperty(username + ".credentialsId") + "}";
    }

    static String list(Properties users, String key) {
        StringBuilder sb = new StringBuilder("[");
        for (String value : users.getProperty(key, "").trim().split("\\s+")) {
            if (!value.isEmpty()) {
                sb.append(sb.length() > 1 ? "," : "").append(quote(value));
            }
        }
        return sb.append("]").toString();
    }

    static String message(String message) {
        return "{\"message\":" + quote(message) + "}";
    }

    static String refused(String message) {
        return "{\"authenticated\":false,\"message\":" + quote(message) + "}";
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
