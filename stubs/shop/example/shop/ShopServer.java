// Stand-in for the shop's web site (https://shop.example), which can't be had here. It serves the
// pages and the JSON that both apps use, with or without an account prefix such as /vns, and
// keeps each session's cart and registered device token in memory. Tests and the README's start
// commands start it on 127.0.0.1:443; the test JVM's hosts file and trust store make it
// shop.example (see the parent pom's surefire argLine).
package example.shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {

    static final String[] ITEMS = {"Margherita", "Garden salad", "Lemonade"};
    static final Pattern PAGE = Pattern.compile(
            "(/[^/]+)??/(intro|menu|item|checkout|profile|json/item|register)/");

    static final Map<String, List<String>> carts = new ConcurrentHashMap<>();
    static final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    static HttpsServer server;

    /** Starts the shop on 127.0.0.1:443 with the key in the system property shop.keystore. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("shop.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ShopServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        Matcher page = PAGE.matcher(exchange.getRequestURI().getPath());
        if (!page.matches()) {
            reply(exchange, 404, "text/plain", "No such page");
            return;
        }
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean post = "POST".equals(exchange.getRequestMethod());
        String session = query.getOrDefault("session", "");
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host")
                + (page.group(1) == null ? "" : page.group(1));
        String sessionQuery = "session=" + session + "&device=android";
        List<String> cart = carts.computeIfAbsent(session, s -> new ArrayList<>());
        String html;
        switch (page.group(2)) {
            case "intro":
                html = "<h1>Welcome</h1><a href=\"" + base + "/menu/?" + sessionQuery
                        + "&order=deliver\">Order for delivery</a>";
                break;
            case "menu":
                html = "<h1>Menu</h1>";
                for (int id = 0; id < ITEMS.length; id++) {
                    html += "<p><a href=\"" + base + "/item/?id=" + id + "&" + sessionQuery + "\">"
                            + ITEMS[id] + "</a></p>";
                }
                break;
            case "item":
                int id;
                try {
                    id = Integer.parseInt(query.get("id"));
                    html = "<h1>" + ITEMS[id] + "</h1>";
                } catch (RuntimeException e) {
                    reply(exchange, 404, "text/plain", "No such item");
                    return;
                }
                if (post) {
                    synchronized (cart) {
                        cart.add(ITEMS[id]);
                    }
                    html += "<p>Added to your cart.</p>";
                }
                html += "<form method=\"post\" action=\"" + base + "/item/?id=" + id + "&" + sessionQuery
                        + "\"><input type=\"submit\" value=\"Add to cart\"></form>";
                break;
            case "checkout":
                html = "<h1>Your cart</h1>";
                synchronized (cart) {
                    for (String item : cart) {
                        html += "<p>" + item + "</p>";
                    }
                }
                html += "<a href=\"" + base + "/menu/?" + sessionQuery + "\">Back to the menu</a>";
                break;
            case "profile":
                html = "<h1>Profile</h1><p>Session: " + session + "</p><p>Device token: "
                        + deviceTokens.getOrDefault(session, "none") + "</p>";
                break;
            case "json/item":
                reply(exchange, 200, "application/json", session.isEmpty()
                        ? "{\"error\":\"no session\"}"
                        : "{\"numberOfItemsInCart\":\"" + cart.size() + "\"}");
                return;
            default: // register
                String token = form.get("deviceToken");
                if (!post || session.isEmpty() || token == null) {
                    reply(exchange, 400, "text/plain", "A POST with a session and a deviceToken is needed");
                    return;
                }
                deviceTokens.put(session, token);
                reply(exchange, 200, "text/plain", "Registered");
                return;
        }
        reply(exchange, 200, "text/html; charset=utf-8", "<html><body>" + html + "</body></html>");
    }

    static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** What a browser does here: GETs url, or POSTs form to it when form is not null; gives the body. */
    public static String fetch(String url, String form) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
