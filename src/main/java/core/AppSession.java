/*
 * Holds one process-wide session over the private "w38s" preferences file. Setters and
 * saveStartupData store startup replies there as JSON text. read, findProductJson,
 * getPaymentMethods and getSavedNumbers reparse that text on every call, so no parsed copy is kept
 * between calls. Request helpers combine getDefaultParams with getApiUrl; for example,
 * checkTransaction sends a "get" request through the given ApiClient. Transactions live only in
 * memory, keyed by id, through putTransaction and findById. The constructor is private, so every
 * caller goes through getInstance first.
 */
package core;

import models.PaymentMethod;
import models.PollingRequest;
import models.Product;
import models.Transaction;
import models.VoucherConfig;

import utils.ApiClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.w38s.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in session shared by every screen: stored account, caches of the startup data, the
 * API's addresses and default request parameters.
 */
public class AppSession {
    /**
     * The single session; getInstance replaces it when it is handed a different application
     * context.
     */
    private static AppSession instance;
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * In-memory transactions by id; they are lost when the instance is replaced or the process
     * ends, and a later put with the same id overwrites the earlier entry.
     */
    private final Map<Integer, Transaction> transactions = new HashMap<>();

    private AppSession(Context context) {
        this.context = context;
        // Every persisted value this class reads or writes lives in this one private preferences
        // file.
        this.prefs = context.getSharedPreferences("w38s", Context.MODE_PRIVATE);
    }

    /**
     * One session per application; a new application (as in a new process) gets a new one.
     */
    public static synchronized AppSession getInstance(Context context) {
        // Keying on the application context instead of the caller keeps activities out of the
        // static field and lets every screen share one instance.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AppSession(app);
        }
        return instance;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * The account's credentials, sent with every request; a new map each call.
     */
    public Map<String, String> getDefaultParams() {
        // LinkedHashMap keeps auth_key, token and any entries callers add afterwards in insertion
        // order; callers such as checkTransaction add to the returned map without affecting later
        // calls.
        Map<String, String> params = new LinkedHashMap<>();
        // Missing credentials are sent as empty strings, because getAuthKey and getAuthToken
        // default to "".
        params.put("auth_key", getAuthKey());
        params.put("token", getAuthToken());
        return params;
    }

    public String getApiUrl(String path) {
        // For example, getApiUrl("get") is the api_url setting followed by "api/get". No slash is
        // inserted, so the setting itself has to end with one.
        return getUrl("api/" + path);
    }

    /**
     * A page of the shop's site, e.g. "tos"; the base address is the api_url setting.
     */
    public String getUrl(String path) {
        return context.getString(R.string.api_url) + path;
    }

    /**
     * Absolute addresses stay; a relative one is taken from the shop's site.
     */
    public String getFullUrl(String path) {
        // A path starting with "http" is returned unchanged. Both "/img/a.png" and "img/a.png"
        // become the api_url setting followed by "img/a.png".
        return path.startsWith("http") ? path : getUrl(path.startsWith("/") ? path.substring(1) : path);
    }

    public String buildImageUrl(String path) {
        return getFullUrl(path);
    }

    public String getAuthKey() {
        return prefs.getString("auth_key", "");
    }

    public String getAuthToken() {
        return prefs.getString("token", "");
    }

    public void setToken(String token) {
        prefs.edit().putString("token", token).apply();
    }

    public String getFcmToken() {
        return prefs.getString("fcm_token", "");
    }

    public void setFcmToken(String token) {
        prefs.edit().putString("fcm_token", token).apply();
    }

    /**
     * The local PIN; empty when none is set.
     */
    public String getPin() {
        return prefs.getString("pin", "");
    }

    public boolean useServerPin() {
        // When app_config lacks "server_pin" or holds null there, false is used; otherwise the
        // stored value is cast to Boolean.
        return (boolean) getAppConfig("server_pin", false);
    }

    public int getPinLength() {
        // Casting to Number accepts whichever numeric type the JSON parser produced; intValue
        // truncates, so 4.0 gives 4.
        return ((Number) getAppConfig("pin_length", 6)).intValue();
    }

    public boolean requiresPin() {
        // Written by saveStartupData from the account part of the startup reply; false until that
        // has run.
        return prefs.getBoolean("pin_required", false);
    }

    public Object getAppConfig(String key, Object defaultValue) {
        return read("app_config", key, defaultValue);
    }

    public Object getConfig(String key, Object defaultValue) {
        return read("config", key, defaultValue);
    }

    private Object read(String pref, String key, Object defaultValue) {
        try {
            // A missing preference parses as "{}", so every key falls back to its default.
            JSONObject json = new JSONObject(prefs.getString(pref, "{}"));
            // isNull is true both for an absent key and for an explicit JSON null, so both give
            // defaultValue; any other value, including false or 0, is returned as stored.
            return json.isNull(key) ? defaultValue : json.get(key);
        } catch (JSONException e) {
            // Stored text that is not a JSON object is treated like an empty config, so the caller
            // gets its default instead of an exception.
            return defaultValue;
        }
    }

    public void clearProductsCache() {
        prefs.edit().remove("products").apply();
    }

    public void clearMainPageCache() {
        prefs.edit().remove("main_page").apply();
    }

    public void clearPaymentsCache() {
        prefs.edit().remove("payments").apply();
    }

    public void setProducts(JSONArray products) {
        prefs.edit().putString("products", products.toString()).apply();
    }

    public void setMainPage(JSONArray mainPage) {
        prefs.edit().putString("main_page", mainPage.toString()).apply();
    }

    public void setPayments(JSONArray payments) {
        prefs.edit().putString("payments", payments.toString()).apply();
    }

    public void setRegional(JSONArray regional) {
        prefs.edit().putString("regional", regional.toString()).apply();
    }

    public void setPaymentGroup(JSONObject paymentGroup) {
        prefs.edit().putString("payment_group", paymentGroup.toString()).apply();
    }

    public void setProductLayout(String layout) {
        prefs.edit().putString("product_layout", layout).apply();
    }

    /**
     * The cached provinces with their cities, as JSON text; empty when none is cached.
     */
    public String getRegionalData() {
        return prefs.getString("regional", "");
    }

    /**
     * Keeps the parts of the startup reply that no other setter takes: config, the cart limit and
     * whether orders need the PIN.
     */
    public void saveStartupData(JSONObject reply) throws JSONException {
        SharedPreferences.Editor editor = prefs.edit();
        if (reply.has("config")) {
            // Only the nested "results" object is kept, so getConfig reads its keys directly. A
            // "config" entry without "results" throws before apply, and nothing from this call is
            // saved.
            editor.putString("config", reply.getJSONObject("config").getJSONObject("results").toString());
        }
        if (reply.has("max_cart_item")) {
            // Same shape: the stored limit is the int under max_cart_item.results.
            editor.putInt("max_cart_item", reply.getJSONObject("max_cart_item").getInt("results"));
        }
        // Unlike config, the account part is required: without account.results the method throws
        // and none of the edits are applied. A missing pin_required flag stores false.
        editor.putBoolean("pin_required", reply.getJSONObject("account").getJSONObject("results")
                .optBoolean("pin_required"));
        editor.apply();
    }

    private JSONObject findProductJson(String code, int voucherId, int providerId) {
        try {
            // With no cached list the array is empty, so every lookup returns null.
            JSONArray products = new JSONArray(prefs.getString("products", "[]"));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                // A non-null code matches by code alone and ignores both ids. A null code matches
                // on voucher_id and provider_id together, where a missing field reads as 0. The
                // first match in list order wins.
                if (code != null ? code.equals(product.optString("code"))
                        : product.optInt("voucher_id") == voucherId && product.optInt("provider_id") == providerId) {
                    return product;
                }
            }
        } catch (JSONException ignored) {
        }
        // Reached both when nothing matches and when the cache or one of its entries is not a JSON
        // object, which the catch swallows.
        return null;
    }

    public Product findProduct(String code) {
        try {
            JSONObject json = findProductJson(code, 0, 0);
            // Product.from throws when the matched entry lacks voucher_id, code, title or price;
            // that case, like no match, gives null.
            return json == null ? null : Product.from(context, json);
        } catch (JSONException e) {
            return null;
        }
    }

    public VoucherConfig loadVoucherConfig(String code) {
        JSONObject json = findProductJson(code, 0, 0);
        // With no matching product, or no voucher_config object in it, null is passed as the
        // config.
        return VoucherConfig.from(code, json == null ? null : json.optJSONObject("voucher_config"));
    }

    /**
     * The customer lookup of a product, or null when the product has none.
     */
    public PollingRequest findPollingRequest(int providerId, int voucherId) {
        // code is null, so only the ids are compared; note that findProductJson takes voucherId
        // before providerId.
        JSONObject json = findProductJson(null, voucherId, providerId);
        if (json == null || json.optJSONObject("lookup") == null) {
            return null;
        }
        PollingRequest request = new PollingRequest();
        // type and id come from the product's "lookup" object, and a missing field reads as "".
        request.setType(json.optJSONObject("lookup").optString("type"));
        request.setId(json.optJSONObject("lookup").optString("id"));
        request.setProviderId(providerId);
        request.setVoucherId(voucherId);
        return request;
    }

    /**
     * The product's page HTML; empty when it has none.
     */
    public String getPageUrl(String code, int voucherId) {
        // A non-null code ignores the voucher id. With a null code, the match also needs
        // provider_id to be 0 or absent, because providerId is fixed at 0 here.
        JSONObject json = findProductJson(code, voucherId, 0);
        return json == null ? "" : json.optString("page");
    }

    public ArrayList<PaymentMethod> getPaymentMethods() {
        ArrayList<PaymentMethod> methods = new ArrayList<>();
        try {
            JSONArray payments = new JSONArray(prefs.getString("payments", "[]"));
            for (int i = 0; i < payments.length(); i++) {
                // One malformed entry ends the loop through the catch: methods parsed before it
                // are returned and later ones are dropped.
                methods.add(PaymentMethod.from(payments.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
        }
        return methods;
    }

    /**
     * e.g. 15000 gives "Rp 15.000".
     */
    public String formatPrice(long price) {
        // The German locale groups digits with "."; for example, 1234567 gives "Rp 1.234.567" and
        // -500 gives "Rp -500".
        return "Rp " + String.format(Locale.GERMANY, "%,d", price);
    }

    /**
     * Country-code numbers become local ones, e.g. "+62812" and "62812" give "0812".
     */
    public String formatPhone(String phone) {
        // Every non-digit is stripped, spaces and dashes included: "+62 812-34" gives "081234",
        // and a number not starting with 62 keeps only its digits.
        String digits = phone.replaceAll("\\D", "");
        return digits.startsWith("62") ? "0" + digits.substring(2) : digits;
    }

    /**
     * Keeps the numbers ordered per session key, newest first and each once.
     */
    public void saveTransaction(String key, String number) {
        // Removing before inserting at index 0 keeps each number once, so saving "b" to ["a","b"]
        // gives ["b","a"]. The list is never trimmed and grows by one for each new number.
        List<String> numbers = getSavedNumbers(key);
        numbers.remove(number);
        numbers.add(0, number);
        // Stored under "numbers_" plus the key, so each key keeps its own history.
        prefs.edit().putString("numbers_" + key, new JSONArray(numbers).toString()).apply();
    }

    public List<String> getSavedNumbers(String key) {
        List<String> numbers = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(prefs.getString("numbers_" + key, "[]"));
            for (int i = 0; i < json.length(); i++) {
                numbers.add(json.getString(i));
            }
        } catch (JSONException ignored) {
        }
        // A parse failure returns the numbers read up to that point, and nothing stored gives an
        // empty list. Each call builds a fresh list the caller may change.
        return numbers;
    }

    public void openUrl(String url) {
        // context is the application context, not an activity, and starting an activity from it
        // without FLAG_ACTIVITY_NEW_TASK throws.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void setupWebView(Activity activity, WebView webView, WebChromeClient chromeClient) {
        // JavaScript and DOM storage are switched on for every view passed here, including those
        // loadHtml fills.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A null client leaves whatever WebChromeClient the view already had.
        if (chromeClient != null) {
            webView.setWebChromeClient(chromeClient);
        }
    }

    /**
     * Shows HTML with the shop's site as its base, unless another base is given.
     */
    public void loadHtml(Activity activity, WebView webView, String html, String baseUrl) {
        setupWebView(activity, webView, null);
        // Defaulting the base to getUrl("") makes relative links and images in the HTML resolve
        // against the shop's site.
        webView.loadDataWithBaseURL(baseUrl != null ? baseUrl : getUrl(""), html, "text/html", "UTF-8", null);
    }

    public void checkTransaction(ApiClient client, int id, ApiClient.Callback callback) {
        Map<String, String> params = getDefaultParams();
        // The id goes in the bracketed key of the transaction_details request; the client delivers
        // the reply to callback.
        params.put("requests[transaction_details][id]", String.valueOf(id));
        client.send(getApiUrl("get"), params, callback);
    }

    public void putTransaction(Transaction transaction) {
        // Keyed by getId, which reads 0 when the JSON has no id, so such transactions share one
        // slot.
        transactions.put(transaction.getId(), transaction);
    }

    public Transaction findById(int id) {
        // Null when nothing with that id was put into this instance.
        return transactions.get(id);
    }

    public void markPrinted(long seconds) {
        // Overwrites the previous value under last_printed exactly as given, with no unit
        // conversion.
        prefs.edit().putLong("last_printed", seconds).apply();
    }

    /**
     * Adds voucher descriptions keyed by voucher id to the stored ones.
     */
    public void setDescriptions(Map<String, String> descriptions) {
        try {
            // Merges into the stored object: a key already present gets the new text and other
            // keys keep theirs. Stored text that is not a JSON object makes the whole call write
            // nothing.
            JSONObject json = new JSONObject(prefs.getString("voucher_descriptions", "{}"));
            for (Map.Entry<String, String> entry : descriptions.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            prefs.edit().putString("voucher_descriptions", json.toString()).apply();
        } catch (JSONException ignored) {
        }
    }
}
