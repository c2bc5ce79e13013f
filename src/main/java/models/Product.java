package models;

import core.AppSession;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the server sends it in the "products" list and as a transaction's "ppob_product".
 * Kind 0 is digital; any other kind is a physical product that needs shipping.
 */
public class Product {
    private String code, title, subtitle, priceLabel, checkoutUrl, contactIdRef, contactPhoneRef;
    private int voucherId, providerId, kind, minQuantity, maxQuantity, status;
    private long price;

    /**
     * "voucher_id", "code", "title" and "price" are required. A missing "price_str" is formatted
     * from the price by the session; other optional fields fall back to status 1, quantity 1..1, an
     * empty checkout url and null contact references.
     */
    public static Product from(Context context, JSONObject json) throws JSONException {
        Product product = new Product();
        product.voucherId = json.getInt("voucher_id");
        product.code = json.getString("code");
        product.providerId = json.optInt("provider_id", 0);
        product.title = json.getString("title");
        product.subtitle = text(json, "subtitle", "");
        product.price = json.getLong("price");
        product.priceLabel = text(json, "price_str", null);

        if (product.priceLabel == null) {
            product.priceLabel = AppSession.getInstance(context).formatPrice(product.price);
        }

        product.kind = json.optInt("kind", 0);
        product.minQuantity = json.optInt("min_quantity", 1);
        product.maxQuantity = json.optInt("max_quantity", 1);
        product.status = json.optInt("status", 1);
        product.checkoutUrl = text(json, "checkout_url", "");
        product.contactIdRef = text(json, "contact_id_ref", null);
        product.contactPhoneRef = text(json, "contact_phone_ref", null);
        return product;
    }

    /**
     * Absent keys and JSON null both give the fallback; the models share it.
     */
    static String text(JSONObject json, String key, String fallback) {
        return json.isNull(key) ? fallback : json.optString(key, fallback);
    }

    public String code() {
        return code;
    }

    public int voucherId() {
        return voucherId;
    }

    public int providerId() {
        return providerId;
    }

    public String title() {
        return title;
    }

    public String subtitle() {
        return subtitle;
    }

    public long price() {
        return price;
    }

    public String priceLabel() {
        return priceLabel;
    }

    public int kind() {
        return kind;
    }

    public int minQuantity() {
        return minQuantity;
    }

    public int maxQuantity() {
        return maxQuantity;
    }

    public int status() {
        return status;
    }

    public String checkoutUrl() {
        return checkoutUrl;
    }

    public String contactIdRef() {
        return contactIdRef;
    }

    public String contactPhoneRef() {
        return contactPhoneRef;
    }
}
