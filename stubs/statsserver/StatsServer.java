package statsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's stats server (https://stats-server.example/post_event/ and
 * https://analytics.example/post_event/), which can't be had here. It listens on 127.0.0.1:443 for
 * both names; the JVM reaches it through settings only: jdk.net.hosts.file maps the names to this
 * machine, and javax.net.ssl.keyStore / trustStore hold the key and the trust made at build time.
 *
 * A POST to /post_event/ is read (gunzipped when Content-Encoding is gzip) and parsed as a JSON
 * object of event name to array of events; it keeps and prints one line per event and answers 200
 * with "OK" in quotes. A body that is not a JSON object gets 400 with "NOK" in quotes.
 */
public class StatsServer {
    /** One event the server holds: its name, its fields and the Firebase-Key header it came with. */
    public static class Event {
        public final String name;
        public final JSONObject fields;
        public final String firebaseKey;

        Event(String name, JSONObject fields, String firebaseKey) {
            this.name = name;
            this.fields = fields;
            this.firebaseKey = firebaseKey;
        }

        @Override
        public String toString() {
            return name + " event_id=" + fields.optString("event_id") + " device_id=" + fields.optString("device_id")
                    + " date=" + fields.optString("date") + " app_version=" + fields.optString("app_version")
                    + " app_build_number=" + fields.optString("app_build_number") + " game_id=" + fields.optString("game_id")
                    + " Firebase-Key=" + firebaseKey;
        }
    }

    private final HttpsServer m_server;
    private final List<Event> m_events = new ArrayList<>();

    private StatsServer() throws Exception {
        m_server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        m_server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        m_server.createContext("/post_event/", this::handle);
        m_server.setExecutor(Executors.newCachedThreadPool());
    }

    public static StatsServer start() throws Exception {
        StatsServer server = new StatsServer();
        server.m_server.start();
        return server;
    }

    public void stop() {
        m_server.stop(0);
    }

    public synchronized List<Event> events() {
        return new ArrayList<>(m_events);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            InputStream body = exchange.getRequestBody();
            boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            if (gzip) {
                body = new GZIPInputStream(body);
            }
            JSONObject events;
            try {
                events = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                System.out.println("StatsServer: refused a body from " + host(exchange) + ": " + e.getMessage());
                reply(exchange, 400, "\"NOK\"");
                return;
            }
            String firebaseKey = exchange.getRequestHeaders().getFirst("Firebase-Key");
            for (Iterator<String> names = events.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONArray array = events.optJSONArray(name);
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject fields = array.optJSONObject(i);
                    if (fields == null) continue;
                    Event event = new Event(name, fields, firebaseKey);
                    synchronized (this) {
                        m_events.add(event);
                    }
                    System.out.println("StatsServer: " + host(exchange) + (gzip ? " gzip " : " ") + event);
                }
            }
            reply(exchange, 200, "\"OK\"");
        } finally {
            exchange.close();
        }
    }

    private static String host(HttpExchange exchange) {
        return exchange.getRequestHeaders().getFirst("Host");
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
