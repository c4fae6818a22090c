/*
 * A plain stand-in for the SDK's backend (config, auction, arbiter, Nefta and the telemetry
 * endpoints), which can't be had here. It serves on 127.0.0.1 for the example and the tests; the
 * SDK reaches it only through CXDebugConfig.initServer = CXInitServer.Custom(configUrl()), and
 * every other URL comes from the config it returns.
 *
 * Data (on the class path, from stubs/standin/): config/<appKey>.json is the config for an app
 * key, with ${base} standing for this server's base URL; bids/<adUnitId>.json is the seatbid
 * array that the auction answers for that ad unit.
 */
package io.cloudx.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class BackendStandIn implements Closeable {

    /** One request that the stand-in received: its path, headers and decoded body. */
    public static final class Recorded {
        public final String path;
        public final String authorization;
        public final String body;

        Recorded(String path, String authorization, String body) {
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + " " + body;
        }
    }

    private final HttpServer server;
    private final List<Recorded> recorded = new ArrayList<>();

    private BackendStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on a free port of 127.0.0.1. */
    public static BackendStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        BackendStandIn standIn = new BackendStandIn(server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The URL to give CXInitServer.Custom. */
    public String configUrl() {
        return baseUrl() + "/config";
    }

    /** The requests received so far whose path starts with the prefix. */
    public synchronized List<Recorded> requests(String pathPrefix) {
        List<Recorded> out = new ArrayList<>();
        for (Recorded r : recorded) {
            if (r.path.startsWith(pathPrefix)) out.add(r);
        }
        return out;
    }

    /** Waits up to timeoutMs for a request whose path starts with the prefix and whose body contains the text. */
    public synchronized Recorded await(String pathPrefix, String bodyText, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Recorded r : recorded) {
                if (r.path.startsWith(pathPrefix) && r.body.contains(bodyText)) return r;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] raw = readAll(exchange.getRequestBody());
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                raw = readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
            }
            String body = new String(raw, StandardCharsets.UTF_8);
            synchronized (this) {
                recorded.add(new Recorded(path, auth, body));
                notifyAll();
            }
            if (path.equals("/config")) {
                config(exchange, auth);
            } else if (path.equals("/auction")) {
                auction(exchange, new JSONObject(body));
            } else if (path.equals("/arbiter")) {
                arbiter(exchange, new JSONObject(body));
            } else if (path.equals("/nefta")) {
                JSONObject request = new JSONObject(body);
                String nuid = request.optString("nuid");
                if (nuid.isEmpty()) nuid = "nuid-" + request.optString("session_id");
                reply(exchange, 200, new JSONObject().put("nuid", nuid).toString());
            } else {
                // Telemetry, trackers and logs: recorded above.
                reply(exchange, 200, "{}");
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void config(HttpExchange exchange, String auth) throws Exception {
        String appKey = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        String template = appKey.isEmpty() || !appKey.matches("[A-Za-z0-9_-]+")
                ? null : resource("config/" + appKey + ".json");
        if (template == null) {
            reply(exchange, 401, "{\"error\":\"unknown app key\"}");
            return;
        }
        JSONObject config = new JSONObject(template.replace("${base}", baseUrl()));
        config.put("serverTimeMs", System.currentTimeMillis());
        reply(exchange, 200, config.toString());
    }

    private void auction(HttpExchange exchange, JSONObject request) throws Exception {
        String adUnitId = request.getJSONObject("load").getString("adUnitId");
        String bids = adUnitId.matches("[A-Za-z0-9_-]+") ? resource("bids/" + adUnitId + ".json") : null;
        JSONArray seatBids = bids == null ? new JSONArray() : new JSONArray(bids);
        if (seatBids.length() == 0) {
            reply(exchange, 204, "");
            return;
        }
        JSONObject response = new JSONObject()
                .put("id", request.getString("id"))
                .put("cur", "USD")
                .put("seatbid", seatBids);
        reply(exchange, 200, response.toString());
    }

    /** Picks the bid with the highest value per impression from those the SDK sent. */
    private void arbiter(HttpExchange exchange, JSONObject request) throws Exception {
        JSONArray bids = request.optJSONArray("bids");
        JSONObject winner = null;
        double best = -1;
        for (int i = 0; bids != null && i < bids.length(); i++) {
            JSONObject bid = bids.getJSONObject(i);
            double value = bid.optDouble("revenue", bid.optDouble("price",
                    bid.optDouble("revenuePerImpressionUSD", bid.optDouble("manualRevenuePerImpressionUSD",
                            bid.optDouble("lastRealizedEcpm", 0) / 1000))));
            if (value > best) {
                best = value;
                winner = bid;
            }
        }
        if (winner == null) {
            reply(exchange, 204, "");
            return;
        }
        reply(exchange, 200, new JSONObject()
                .put("platform", winner.getString("platform"))
                .put("platformName", winner.optString("platformName", winner.getString("platform")))
                .put("bidId", winner.getString("bidId"))
                .toString());
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = BackendStandIn.class.getClassLoader().getResourceAsStream("standin/" + name)) {
            return in == null ? null : new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (code == 204) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
