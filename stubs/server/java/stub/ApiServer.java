/*
 * Stand-in for the shop's HTTP API server, used for local runs and tests. It answers the app's
 * POSTed form requests under /api/ from its own in-memory state (loaded from data.json), and serves
 * the splash and home background images, the terms page (/tos) and a web checkout page (/checkout).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server: one HttpServer on 127.0.0.1 whose API replies come from Shop.
 */
public final class ApiServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";

    private final HttpServer http;
    private final ExecutorService pool;
    private final JSONObject state;
    private final Shop shop;
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final byte[] splashPng;
    private final byte[] homeBgJpg;

    private ApiServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try {
            state = load(base);
            splashPng = image(90, 160, new Color(0x1565C0), "png");
            homeBgJpg = image(160, 90, new Color(0x2E7D32), "jpg");
        } catch (IOException | RuntimeException e) {
            http.stop(0);
            throw e;
        }
        shop = new Shop(state, base);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "stub-api");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /**
     * Loads data.json and starts listening on 127.0.0.1:port (0 picks a free port).
     */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * The live state; changes made here show in the following replies.
     */
    public JSONObject state() {
        return state;
    }

    /**
     * Every request received, in order: its path under "_path" and its form/query parameters.
     */
    public List<Map<String, String>> requests() {
        return requests;
    }

    /**
     * The port actually listened on.
     */
    public int port() {
        return http.getAddress().getPort();
    }

    /**
     * Reads the data file; "{base}" in it becomes this server's address.
     */
    private static JSONObject load(String base) throws IOException {
        Path path = Path.of(System.getProperty("stub.data", "stubs/server/data.json"));
        if (!Files.isRegularFile(path)) {
            throw new IOException("data file not found: " + path.toAbsolutePath());
        }
        try {
            return new JSONObject(Files.readString(path, StandardCharsets.UTF_8).replace("{base}", base));
        } catch (JSONException e) {
            throw new IOException("data file: " + e.getMessage(), e);
        }
    }

    /**
     * A small image of one solid colour, encoded as png or jpg.
     */
    private static byte[] image(int width, int height, Color color, String format) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            Map<String, String> record = new LinkedHashMap<>();
            record.put("_path", path);
            record.putAll(params);
            requests.add(record);

            if (path.startsWith("/api/")) {
                JSONObject reply;
                try {
                    synchronized (state) {
                        reply = shop.handle(path.substring(5), params);
                    }
                } catch (JSONException | RuntimeException e) {
                    e.printStackTrace();
                    reply = new JSONObject(Map.of("success", false, "message", "Kesalahan server: " + e.getMessage()));
                }
                if (reply == null) {
                    send(exchange, 404, JSON, "{\"success\":false,\"message\":\"Tidak ditemukan\"}".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, JSON, reply.toString().getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            switch (path) {
                case "/images/splash.png" -> send(exchange, 200, "image/png", splashPng);
                case "/images/home_bg.jpg" -> send(exchange, 200, "image/jpeg", homeBgJpg);
                case "/tos" -> send(exchange, 200, HTML, page("Syarat & Ketentuan", termsBody()));
                case "/checkout" -> send(exchange, 200, HTML, page("Checkout", checkoutBody(params)));
                default -> send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private String termsBody() {
        StringBuilder body = new StringBuilder("<ol>");
        synchronized (state) {
            JSONArray terms = state.optJSONArray("tos");
            for (int i = 0; terms != null && i < terms.length(); i++) {
                body.append("<li>").append(escape(terms.optString(i))).append("</li>");
            }
        }
        return body.append("</ol>").toString();
    }

    private String checkoutBody(Map<String, String> params) throws JSONException {
        String title;
        synchronized (state) {
            JSONObject product = shop.product(Shop.num(params.get("voucher_id"), -1));
            title = product == null ? "Produk tidak ditemukan" : product.optString("title") + " - " + product.optString("price_str");
        }
        return "<p>" + escape(title) + "</p><p>No. HP: " + escape(params.getOrDefault("phone", ""))
                + "<br>ID Pelanggan: " + escape(params.getOrDefault("customer_id", "")) + "</p>";
    }

    private byte[] page(String title, String body) {
        String shop;
        synchronized (state) {
            shop = state.optJSONObject("config") == null ? "" : state.optJSONObject("config").optString("shop_name");
        }
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h3>"
                + escape(shop) + " - " + escape(title) + "</h3>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Adds the pairs of an application/x-www-form-urlencoded UTF-8 text; later keys win.
     */
    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
