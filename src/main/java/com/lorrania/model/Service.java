package com.lorrania.model;

import java.io.Serializable;

/**
 * One row of t_services. The fields follow its columns; the other accessors are the names the
 * screens, adapters and dashboards use for the same fields. It travels in the "SERV" extra.
 */
public class Service implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    /** What the screens switch on and send as the action, e.g. "flexiload"; also the asset and colour key. */
    private String uri;
    /** The service's kind: 512 opens GlobalActivity, -1 DataPackageActivity. */
    private int type;
    private int enable;
    /** 1 when the request asks for the PIN. */
    private int requiredPin;
    private double minimum;
    private double maximum;
    private int minLength;
    private int maxLength;
    private double riskAmount;
    private int shorting;

    // id
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServiceId() {
        return id;
    }

    public void setCode(String id) {
        this.id = id;
    }

    // title
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return title;
    }

    public void setName(String title) {
        this.title = title;
    }

    public String getServiceName() {
        return title;
    }

    // uri
    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getType() {
        return uri;
    }

    public void setType(String uri) {
        this.uri = uri;
    }

    public String getCode() {
        return uri;
    }

    public void setIcon(String uri) {
        this.uri = uri;
    }

    public String getQuery() {
        return uri;
    }

    // type
    public void setType(int type) {
        this.type = type;
    }

    public int getServiceType() {
        return type;
    }

    public int getCategory() {
        return type;
    }

    public void setCategory(int type) {
        this.type = type;
    }

    public void setServiceCode(int type) {
        this.type = type;
    }

    public String getParentId() {
        return String.valueOf(type);
    }

    // enable
    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    // requiredPin
    public int getRequiredPin() {
        return requiredPin;
    }

    public void setRequiredPin(int requiredPin) {
        this.requiredPin = requiredPin;
    }

    public int getPinRequired() {
        return requiredPin;
    }

    public int getPinStatus() {
        return requiredPin;
    }

    public int getMode() {
        return requiredPin;
    }

    public int getPinMode() {
        return requiredPin;
    }

    public int getPinFlag() {
        return requiredPin;
    }

    public void setStatus(int requiredPin) {
        this.requiredPin = requiredPin;
    }

    public void setEnabled(int requiredPin) {
        this.requiredPin = requiredPin;
    }

    // minimum
    public double getMinimum() {
        return minimum;
    }

    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }

    public double getMinAmount() {
        return minimum;
    }

    public void setMinAmount(double minimum) {
        this.minimum = minimum;
    }

    // maximum
    public double getMaximum() {
        return maximum;
    }

    public void setMaximum(double maximum) {
        this.maximum = maximum;
    }

    public double getMaxAmount() {
        return maximum;
    }

    public void setMaxAmount(double maximum) {
        this.maximum = maximum;
    }

    // minLength
    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setPriority(int minLength) {
        this.minLength = minLength;
    }

    // maxLength
    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setRequired(int maxLength) {
        this.maxLength = maxLength;
    }

    // riskAmount
    public double getRiskAmount() {
        return riskAmount;
    }

    public void setRiskAmount(double riskAmount) {
        this.riskAmount = riskAmount;
    }

    public void setCharge(double riskAmount) {
        this.riskAmount = riskAmount;
    }

    public void setFee(double riskAmount) {
        this.riskAmount = riskAmount;
    }

    // shorting
    public int getShorting() {
        return shorting;
    }

    public void setShorting(int shorting) {
        this.shorting = shorting;
    }

    public void setSortOrder(int shorting) {
        this.shorting = shorting;
    }

    public void setVisible(int shorting) {
        this.shorting = shorting;
    }
}
