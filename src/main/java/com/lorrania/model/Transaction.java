package com.lorrania.model;

/**
 * One row of t_request: a number that was sent successfully, kept for the number suggestions.
 * The screens fill it under several names; each writes one of the four columns.
 */
public class Transaction {
    private String number;
    private double amount;
    private int type;
    /** The service the request went to (its id, uri or title, whichever the screen set last). */
    private String service;

    // number
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPhone(String number) {
        this.number = number;
    }

    public void setAccountNumber(String number) {
        this.number = number;
    }

    // amount
    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    // type
    public int getType() {
        return type;
    }

    public void setServiceType(int type) {
        this.type = type;
    }

    // service
    public String getService() {
        return service;
    }

    public void setServiceId(String service) {
        this.service = service;
    }

    public void setServiceCode(String service) {
        this.service = service;
    }

    public void setServiceName(String service) {
        this.service = service;
    }

    public void setType(String service) {
        this.service = service;
    }
}
