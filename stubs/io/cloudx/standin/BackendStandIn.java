/*
 * A plain stand-in for the SDK's backend (config, auction, arbiter, Nefta and the telemetry
 * endpoints), which can't be had here. It serves on 127.0.0.1 for the example and the tests; the
 * SDK reaches it only through CXDebugConfig.initServer = CXInitServer.Custom(configUrl()), and
 * every other URL comes from the config it returns.
 *
 * Data (on the class path, from stubs/standin/): config/<appKey>.json is the config for an app
 * key, with ${base} standing for this server's base URL; bids/<adUnitId>.json is the seatbid
 * array that the auction answers for that ad unit.
 *
 * A second listener serves the same requests over https on 127.0.0.1 (for VAST media and
 * trackers, which the SDK fetches over https only), with a key pair that keytool makes at run
 * time; start() trusts it through the JVM's own trust settings (javax.net.ssl.trustStore), before
 * the SDK builds its http clients. ${https} in a bids file stands for its base URL (and ${base}
 * for the plain one). Under it,
 * /media/<name>.mp4 answers a tiny video/mp4 body and /slow/<name>.mp4 answers nothing until
 * the stand-in closes; other paths are recorded like the trackers above.
 */
package io.cloudx.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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

    private static final String STORE_PASSWORD = "standin";
    private static File keyStore;

    private final HttpServer server;
    private final HttpsServer httpsServer;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final CountDownLatch closed = new CountDownLatch(1);
    private final List<Recorded> recorded = new ArrayList<>();

    private BackendStandIn(HttpServer server, HttpsServer httpsServer) {
        this.server = server;
        this.httpsServer = httpsServer;
    }

    /** Starts the stand-in on free ports of 127.0.0.1 (http and https). */
    public static BackendStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        BackendStandIn standIn = new BackendStandIn(server, httpsServer);
        server.createContext("/", standIn::handle);
        httpsServer.createContext("/", standIn::handle);
        server.setExecutor(standIn.executor);
        httpsServer.setExecutor(standIn.executor);
        server.start();
        httpsServer.start();
        return standIn;
    }

    /** Makes the key pair once per run with the JDK's keytool, and trusts it as the JVM's trust store. */
    private static synchronized SSLContext sslContext() throws IOException {
        try {
            if (keyStore == null) {
                File file = File.createTempFile("standin", ".p12");
                file.delete();
                file.deleteOnExit();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                        "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-validity", "2",
                        "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", file.getPath(), "-storepass", STORE_PASSWORD)
                        .redirectErrorStream(true).start();
                readAll(keytool.getInputStream());
                if (keytool.waitFor() != 0) throw new IOException("keytool failed");
                System.setProperty("javax.net.ssl.trustStore", file.getPath());
                System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                keyStore = file;
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                store.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String httpsBaseUrl() {
        return "https://127.0.0.1:" + httpsServer.getAddress().getPort();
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
        closed.countDown();
        server.stop(0);
        httpsServer.stop(0);
        executor.shutdownNow();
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
            } else if (path.startsWith("/media/") || path.startsWith("/slow/")) {
                if (path.startsWith("/slow/")) closed.await(60, TimeUnit.SECONDS);
                // The smallest body the SDK's media download takes: a few bytes typed video/mp4.
                byte[] media = {0, 0, 0, 8, 'f', 't', 'y', 'p'};
                exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                exchange.sendResponseHeaders(200, media.length);
                exchange.getResponseBody().write(media);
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
        JSONArray seatBids = bids == null ? new JSONArray() : new JSONArray(bids
                .replace("${base}", baseUrl()).replace("${https}", httpsBaseUrl()));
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
            // PubMatic's price, like a realized eCPM, is a CPM, as the SDK's own fallback reads it.
            double value = bid.optDouble("revenue", bid.optDouble("revenuePerImpressionUSD",
                    bid.optDouble("manualRevenuePerImpressionUSD",
                            bid.optDouble("price", bid.optDouble("lastRealizedEcpm", 0)) / 1000)));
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
        if (code == 204 || exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
