/*
 * Two strings with accessors. ProviderLoader fills both from each provider's code and name fields.
 */
package com.lorrania.model;

/**
 * A bill-pay provider: the code is sent back with the payment, the name is shown.
 */
public class Card {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
