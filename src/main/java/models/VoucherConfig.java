package models;

import org.json.JSONObject;

/**
 * How the checkout asks for a product's contact details: labels, which fields are required and
 * how the values are cleaned before ordering.
 */
public class VoucherConfig {
    private String title, phoneLabel, nameLabel, extraLabel, customerProvider, phoneProvider, sessionKey;
    private boolean needsPhone, normalizesPhone;

    /**
     * Reads a product's "voucher_config" object; null (no config) gives the defaults: title
     * "Checkout", phone label "No. HP", phone required, no customer id field, and the product code
     * as session key.
     */
    public static VoucherConfig from(String code, JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }

        VoucherConfig config = new VoucherConfig();
        config.title = Product.text(json, "title", "Checkout");
        config.phoneLabel = Product.text(json, "phone_label", "No. HP");
        config.nameLabel = Product.text(json, "name_label", "Produk");
        config.extraLabel = Product.text(json, "extra_label", null);
        config.needsPhone = json.optBoolean("needs_phone", true);
        config.normalizesPhone = json.optBoolean("normalizes_phone", false);
        config.customerProvider = Product.text(json, "customer_provider", null);
        config.phoneProvider = Product.text(json, "phone_provider", null);
        config.sessionKey = Product.text(json, "session_key", code);
        return config;
    }

    public String title() {
        return title;
    }

    public String phoneLabel() {
        return phoneLabel;
    }

    public String nameLabel() {
        return nameLabel;
    }

    /**
     * Label of the customer id field, or null when the product asks for no customer id.
     */
    public String extraLabel() {
        return extraLabel;
    }

    public boolean needsPhone() {
        return needsPhone;
    }

    public boolean normalizesPhone() {
        return normalizesPhone;
    }

    /**
     * "rp" makes the order send only the digits of the customer id.
     */
    public String customerProvider() {
        return customerProvider;
    }

    /**
     * "rp" makes the order send only the digits of the phone.
     */
    public String phoneProvider() {
        return phoneProvider;
    }

    /**
     * Key under which ordered numbers are remembered.
     */
    public String sessionKey() {
        return sessionKey;
    }
}
