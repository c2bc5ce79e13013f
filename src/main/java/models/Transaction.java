package models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transaction as "transaction_details" sends it. The server object is kept whole, so toJson
 * gives back every field, with any amount set here.
 */
public class Transaction {
    private final JSONObject json;

    private Transaction(JSONObject json) {
        this.json = json;
    }

    /**
     * Works on a copy, so later setAmount calls leave the source object alone.
     */
    public static Transaction from(JSONObject source) {
        JSONObject copy;

        try {
            copy = new JSONObject(source.toString());
        } catch (JSONException e) {
            copy = new JSONObject();
        }

        return new Transaction(copy);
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
    public String getDescription() {
        return text("phone");
    }

    /**
     * The customer id the order was placed for (the contact form's customer id field).
     */
    public String getNote() {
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

    /**
     * A copy of the server object with the current amount.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
