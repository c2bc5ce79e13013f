package models;

/**
 * A customer lookup the payment view polls for: the request type names the "get" request, e.g.
 * type "customer_id" is sent as requests[customer_id][...].
 */
public class PollingRequest {
    private String type, id;
    private int providerId, voucherId;

    public String type() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String id() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int providerId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public int voucherId() {
        return voucherId;
    }

    public void setVoucherId(int voucherId) {
        this.voucherId = voucherId;
    }
}
