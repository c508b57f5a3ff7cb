/*
 * Four strings with accessors. Sender and date are display text, and side decides the layout.
 */
package com.lorrania.model;

/**
 * One message of a support ticket. Side "right" is laid out on the right, anything else on the
 * left.
 */
public class Message {
    /**
     * Compared with "right" exactly, so "Right" or null lands on the left. The support test checks
     * each recycled row's gravity against this value.
     */
    private String side;
    private String sender;
    private String text;
    private String date;

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
