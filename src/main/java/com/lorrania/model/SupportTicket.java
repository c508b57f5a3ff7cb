/*
 * Five strings with accessors, plus a fixed serialVersionUID so that the object read back from the
 * extra matches the one written. Every field stays null until set.
 */
package com.lorrania.model;

import java.io.Serializable;

/**
 * A support ticket. It travels in the "SPP" extra to SupportMessageActivity.
 */
public class SupportTicket implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String message;
    private String status;
    private String showDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The getter is named getDate while the setter is setShowDate; both work on showDate.
     */
    public String getDate() {
        return showDate;
    }

    public void setShowDate(String showDate) {
        this.showDate = showDate;
    }
}
