/*
 * Four display strings with accessors: title, note, amount and date, none of them parsed here.
 */
package com.lorrania.model;

/**
 * One row of the payment history.
 */
public class PaymentRecord {
    /**
     * Examples from the payment history test are "ePin voucher", whose note is "Voucher" plus the
     * number, and "Opening balance" on the last row.
     */
    private String title;
    private String note;
    private String amount;
    private String showDate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getShowDate() {
        return showDate;
    }

    public void setShowDate(String showDate) {
        this.showDate = showDate;
    }
}
