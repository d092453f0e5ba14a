/*
 * Stand-in for the site (https://app.site.example/), which cannot be had here: a small HTTPS server
 * on the JDK's com.sun.net.httpserver for the feeds the app reads. It answers from the sessions,
 * notification items and update package that a test or try gives it. Tests and tries reach it under
 * the site's own host name through the JVM settings in pom.xml (jdk.net.hosts.file maps the host to
 * 127.0.0.1, and the trust store holds the self-signed certificate the build makes for that name).
 */
package cn.galvibex.linxtech;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves three routes from shared state guarded by the instance lock. The notification feed needs
 * a known lxkc_session cookie (else 401) and lists that user's items with ids above the after
 * query value. The update feed is served once publish has set it, and any published package path
 * is served as is. Other paths get 404, and an exception during the lookup gives 500. start binds
 * one server per JVM and empties it on each call, so a test sets sessions, items or packages after
 * start, not before.
 */
public final class SiteStandIn {
    private static SiteStandIn running;

    private final Map<String, Long> sessions = new HashMap<>();
    private final List<JSONObject> items = new ArrayList<>();
    private final Map<String, byte[]> packages = new HashMap<>();
    private JSONObject feed;
    /** Notification feed requests answered so far. */
    final AtomicInteger notificationRequests = new AtomicInteger();

    /** Starts the server on 127.0.0.1:443 once; later calls get it back emptied. */
    public static synchronized SiteStandIn start() throws Exception {
        if (running == null) {
            String keyStore = System.getProperty("javax.net.ssl.trustStore");
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream input = new FileInputStream(keyStore)) {
                keys.load(input, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(factory.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            SiteStandIn site = new SiteStandIn();
            server.createContext("/", site::handle);
            server.start();
            running = site;
        }
        running.clear();
        return running;
    }

    private synchronized void clear() {
        sessions.clear();
        items.clear();
        packages.clear();
        feed = null;
        notificationRequests.set(0);
    }

    /** A signed-in session: its lxkc_session cookie value and its user. */
    public synchronized void session(String token, long userId) {
        sessions.put(token, userId);
    }

    public synchronized void addItem(long userId, long id, String title, String body, String url) throws Exception {
        items.add(new JSONObject().put("user", userId).put("id", id).put("title", title).put("body", body).put("url", url));
    }

    /** Publishes a package; the feed it returns is what the site serves, and may be changed. */
    public synchronized JSONObject publish(int versionCode, String versionName, byte[] apk, String notes) throws Exception {
        String path = "/downloads/linxtech-" + versionCode + ".apk";
        packages.put(path, apk);
        StringBuilder sha256 = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) sha256.append(String.format("%02x", value & 0xff));
        feed = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("url", "https://app.site.example" + path).put("sha256", sha256.toString()).put("notes", notes);
        return feed;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        byte[] body = new byte[0];
        try {
            synchronized (this) {
                if (path.equals("/api/app-notifications")) {
                    notificationRequests.incrementAndGet();
                    Long user = sessions.get(cookie(exchange.getRequestHeaders().getFirst("Cookie")));
                    if (user == null) {
                        status = 401;
                    } else {
                        body = notifications(user, after(exchange.getRequestURI().getQuery()));
                        status = 200;
                    }
                } else if (path.equals("/assets/app-update.json") && feed != null) {
                    body = feed.toString().getBytes(StandardCharsets.UTF_8);
                    status = 200;
                } else if (packages.containsKey(path)) {
                    body = packages.get(path);
                    status = 200;
                }
            }
        } catch (Exception error) {
            status = 500;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private byte[] notifications(long user, long after) throws Exception {
        long latest = 0;
        JSONArray found = new JSONArray();
        for (JSONObject item : items) {
            if (item.getLong("user") != user) continue;
            long id = item.getLong("id");
            latest = Math.max(latest, id);
            if (id <= after) continue;
            found.put(new JSONObject().put("id", id).put("title", item.getString("title"))
                    .put("body", item.getString("body")).put("url", item.getString("url")));
        }
        return new JSONObject().put("user_id", user).put("latest_id", latest).put("items", found)
                .put("next_cursor", latest).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String cookie(String header) {
        if (header == null) return null;
        for (String item : header.split(";")) {
            String trimmed = item.trim();
            if (trimmed.startsWith("lxkc_session=")) return trimmed.substring("lxkc_session=".length());
        }
        return null;
    }

    private static long after(String query) {
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("after=")) return Long.parseLong(part.substring(6));
            }
        }
        return 0;
    }
}
