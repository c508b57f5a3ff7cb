/*
 * Five strings with a getter and a setter each. All of them stay null until set, and none is
 * checked or formatted here.
 */
package com.lorrania.model;

/**
 * The prepaid card a purchase returned, shown once in a dialog.
 */
public class CardDetails {
    private String operator;
    private String type;
    private String amount;
    /**
     * Serial and PIN are kept as strings, so leading zeros survive as received.
     */
    private String serial;
    private String pin;

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
