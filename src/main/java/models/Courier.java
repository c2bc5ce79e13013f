/*
 * A plain holder for one shipping option, filled through setters and read through accessors named
 * after the fields. cost and paymentAmount can be set but have no getters, so only their text
 * forms are read back.
 */
package models;

/**
 * One shipping service from the "shipping_costs" reply.
 */
public class Courier {
    private String id, name, costText, eta, paymentAmountText;
    /**
     * Whole amounts as ints; nothing here keeps them in step with costText or paymentAmountText.
     */
    private int cost, paymentAmount;

    public String id() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    /**
     * e.g. "Tarif Rp 9.000"; the payment view drops its first five characters.
     */
    public String costText() {
        return costText;
    }

    public void setCostText(String costText) {
        this.costText = costText;
    }

    public String eta() {
        return eta;
    }

    public void setEta(String eta) {
        this.eta = eta;
    }

    public void setPaymentAmount(int paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public String paymentAmountText() {
        return paymentAmountText;
    }

    public void setPaymentAmountText(String paymentAmountText) {
        this.paymentAmountText = paymentAmountText;
    }
}
