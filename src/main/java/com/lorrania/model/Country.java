/*
 * Id, name and dial code as strings with accessors; nothing here adds a "+" or checks the code.
 */
package com.lorrania.model;

/**
 * A country of GlobalActivity's spinner. The dial code has no "+", e.g. "44".
 */
public class Country {
    private String id;
    private String name;
    /**
     * Stored bare, so a caller that shows it with a plus sign builds "+" + "44" itself.
     */
    private String dialCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }
}
