/*
 * Four strings copied straight from ReportLoader's service, title, amount and cost fields. No sums
 * are done here, so any formatting comes from the server or the screen.
 */
package com.lorrania.model;

/**
 * One line of the report list. The service code is the service's uri, which names its icon and
 * colour.
 */
public class Report {
    private String serviceCode;
    private String title;
    /**
     * In the report test, two top-ups of 10 show both amount and cost as 20.00.
     */
    private String amount;
    private String cost;

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }
}
