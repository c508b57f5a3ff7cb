/*
 * Holds one service as text fields for id, title and uri, int flags and lengths, and double
 * amounts, all with plain getters and setters and no checks. Being Serializable, the whole object
 * can ride in an Intent extra to the next screen. AccountTest finds dashboard grid entries through
 * getUri, with values such as "report", "history" and "support".
 */
package com.lorrania.model;

import java.io.Serializable;

/**
 * One row of t_services; the fields follow its columns. It travels in the "SERV" extra.
 */
public class Service implements Serializable {
    /**
     * A fixed id keeps an object written into the extra readable when members are added; otherwise
     * the computed id would change with the class.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    /** What the screens switch on and send as the action, e.g. "flexiload"; also the asset and colour key. */
    private String uri;
    /** The service's kind: 512 opens GlobalActivity, -1 DataPackageActivity. */
    private int type;
    /**
     * An int taken as stored, not a boolean; no screen logic appears here.
     */
    private int enable;
    /** 1 when the request asks for the PIN. */
    private int requiredPin;
    /**
     * Amount bounds are doubles, held as given with no check that minimum is below maximum.
     */
    private double minimum;
    private double maximum;
    /**
     * Length bounds are ints; they default to 0 until set.
     */
    private int minLength;
    private int maxLength;
    private double riskAmount;
    private int shorting;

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

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getRequiredPin() {
        return requiredPin;
    }

    public void setRequiredPin(int requiredPin) {
        this.requiredPin = requiredPin;
    }

    public double getMinimum() {
        return minimum;
    }

    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }

    public double getMaximum() {
        return maximum;
    }

    public void setMaximum(double maximum) {
        this.maximum = maximum;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public double getRiskAmount() {
        return riskAmount;
    }

    public void setRiskAmount(double riskAmount) {
        this.riskAmount = riskAmount;
    }

    public int getShorting() {
        return shorting;
    }

    public void setShorting(int shorting) {
        this.shorting = shorting;
    }

}
