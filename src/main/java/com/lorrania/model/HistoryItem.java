/*
 * Eight strings with accessors, each null until the list that builds the row sets it. A row
 * adapter therefore meets items where service or icon is absent, depending on which tab made them.
 * Everything, dates included, is kept as display text.
 */
package com.lorrania.model;

/**
 * One row of a history list. HistoryActivity fills service, the SMS, bill-pay and card history
 * tabs fill icon; a provider of "-1" means none.
 */
public class HistoryItem {
    private String service;
    private String icon;
    private String number;
    private String line1;
    private String line2;
    /**
     * Shown as received, such as "SUCCESS" in the history list test.
     */
    private String status;
    /**
     * A date as display text; nothing here parses or compares it.
     */
    private String showDate;
    private String provider;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getShowDate() {
        return showDate;
    }

    public void setShowDate(String showDate) {
        this.showDate = showDate;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
