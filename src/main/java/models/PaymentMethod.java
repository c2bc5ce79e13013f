package models;

import org.json.JSONObject;

/**
 * A payment method from the "payments" list, e.g. {"id":"balance","name":"Saldo","enabled":true}.
 */
public class PaymentMethod {
    private final String id, name;
    private final boolean enabled;

    private PaymentMethod(String id, String name, boolean enabled) {
        this.id = id;
        this.name = name;
        this.enabled = enabled;
    }

    /**
     * Missing "id" or "name" read as ""; a missing "enabled" counts as enabled.
     */
    public static PaymentMethod from(JSONObject json) {
        return new PaymentMethod(json.optString("id"), json.optString("name"), json.optBoolean("enabled", true));
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public boolean enabled() {
        return enabled;
    }
}
