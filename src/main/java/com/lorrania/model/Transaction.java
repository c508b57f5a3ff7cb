/*
 * Holds number, amount, type and service with accessors. Amount is a double and type an int, so a
 * caller holding text input must convert it before setting them.
 */
package com.lorrania.model;

/**
 * One row of t_request: a number that was sent successfully, kept for the number suggestions.
 */
public class Transaction {
    private String number;
    /**
     * Defaults to 0.0 until set.
     */
    private double amount;
    /**
     * An int here, while requests carry the type as text such as "1".
     */
    private int type;
    /** The service the request went to: its id, uri or title, as each screen stores it. */
    private String service;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }
}
