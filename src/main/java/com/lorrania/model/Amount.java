/*
 * Two strings with a getter and a setter each. Both stay null until set, and nothing here parses
 * the amount.
 */
package com.lorrania.model;

/**
 * A card amount of PrepaidFragment's spinner: the id is sent back, the amount is shown.
 */
public class Amount {
    private String id;
    private String amount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
