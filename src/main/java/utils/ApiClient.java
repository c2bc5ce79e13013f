/*
 * Sends form-encoded POST requests off the main thread and answers each one on the main thread,
 * with either onSuccess and the UTF-8 body of a 200 reply or onError and an error text. A shared
 * cached thread pool runs every send, and a Handler on the main looper posts the result back, so
 * callbacks may touch views. The Context given to the constructor is not kept.
 */
package utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the shop's HTTP API: POSTs form parameters on a background thread and answers on the
 * main thread with the reply body, or with the error text when the request fails.
 */
public class ApiClient {
    /**
     * Static, so all clients share one pool; a cached pool starts a thread for each concurrent
     * request and reuses idle ones.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onSuccess(String response);

        void onError(String error);
    }

    public ApiClient(Context context) {
    }

    public void send(String url, Map<String, String> params, Callback callback) {
        EXECUTOR.execute(() -> {
            try {
                StringBuilder body = new StringBuilder();
                for (String key : params.keySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    // A null value is sent as an empty string, so {"a": "x y", "b": null} becomes
                    // "a=x+y&b=", with URLEncoder turning the space into "+".
                    String value = params.get(key);
                    body.append(URLEncoder.encode(key, "UTF-8")).append('=')
                            .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Both limits are in milliseconds: 15 s to connect and 30 s of waiting between
                // reads; running over either ends in onError.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Any status but 200, other 2xx codes included, becomes an exception, so the catch
                // reports it as "HTTP 500", for example, and the error body is never read.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP " + code);
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                String response = bytes.toString("UTF-8");
                handler.post(() -> callback.onSuccess(response));
            } catch (Exception e) {
                // Some exceptions carry no message, and toString then gives at least the class
                // name, so onError never gets null.
                String error = e.getMessage() != null ? e.getMessage() : e.toString();
                handler.post(() -> callback.onError(error));
            }
        });
    }
}
