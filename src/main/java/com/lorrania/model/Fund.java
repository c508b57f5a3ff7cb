/*
 * Id and title strings with accessors. AccountTest picks a choice by the title its row shows, such
 * as "ePin Voucher".
 */
package com.lorrania.model;

/**
 * One choice of the add-fund dialog: id "1" is the payment gateway, "2" the ePin voucher.
 */
public class Fund {
    private String id;
    private String title;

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
}
