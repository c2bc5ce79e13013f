/*
 * Builds a voucher for display from one JSON object of the vouchers reply; only the four texts are
 * kept and the "id" key is not read. fromJson is the only place the fields are set, since there
 * are no setters, and it needs the Context only to look up the no-expiry label.
 */
package models;

import android.content.Context;

import com.w38s.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A voucher from the "vouchers_by_id" reply: {"id","code","name","description","expired"}.
 */
public class Voucher {
    /**
     * Plain display text; expired holds either the server's text as sent or the localized
     * no-expiry label, and is never parsed as a date here.
     */
    private String code, name, description, expired;

    /**
     * Missing texts read as "". A missing or empty "expired" reads as the no-expiry label.
     */
    public static Voucher fromJson(Context context, JSONObject json) throws JSONException {
        Voucher voucher = new Voucher();
        voucher.code = Product.text(json, "code", "");
        voucher.name = Product.text(json, "name", "");
        voucher.description = Product.text(json, "description", "");
        voucher.expired = Product.text(json, "expired", "");

        // The check runs after the read, so a key sent as "" and a key left out both end up as the
        // label.
        if (voucher.expired.isEmpty()) {
            voucher.expired = context.getString(R.string.voucher_no_expiry);
        }

        return voucher;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getExpired() {
        return expired;
    }
}
