/*
 * Title and amount held as strings. The amount stays the text received, and no number conversion
 * happens here.
 */
package com.lorrania.model;

/**
 * A data package of DataPackageActivity's spinner; the spinner shows its title.
 */
public class Category {
    private String title;
    private String amount;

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
}
