package models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transaction as "transaction_details" sends it, read from the server object it wraps.
 */
public class Transaction {
    private final JSONObject json;

    private Transaction(JSONObject json) {
        this.json = json;
    }

    public static Transaction from(JSONObject source) {
        return new Transaction(source);
    }

    /**
     * Absent keys and JSON null both read as "".
     */
    private String text(String key) {
        return Product.text(json, key, "");
    }

    public int getId() {
        return json.optInt("id");
    }

    public int getVoucherId() {
        return json.optInt("voucher_id");
    }

    /**
     * The phone number the order was placed for (the contact form's phone field).
     */
    public String getPhone() {
        return text("phone");
    }

    /**
     * The customer id the order was placed for (the contact form's customer id field).
     */
    public String getCustomerId() {
        return text("customer_id");
    }

    public long getAmount() {
        return json.optLong("amount");
    }

    public void setAmount(long amount) {
        try {
            json.put("amount", amount);
        } catch (JSONException e) {
            // A non-null key and a long value are always accepted
        }
    }

    public String getProductName() {
        return text("product_name");
    }

    public String getPriceLabel() {
        return text("price_str");
    }

    public String getStatusLabel() {
        return text("status_str");
    }

    public String getDate() {
        return text("date");
    }

    public String getSn() {
        return text("sn");
    }

    public String getProductCode() {
        return text("product_code");
    }
}
