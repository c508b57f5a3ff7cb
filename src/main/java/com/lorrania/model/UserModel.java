/*
 * A holder of the user's account fields with accessors and no logic. Balance is a double, so a
 * shown amount such as 5500.00 must be parsed before it is set and formatted again for display.
 */
package com.lorrania.model;

/**
 * The signed-in user as the sync stores it in t_user.
 */
public class UserModel {
    private String username;
    private String fullname;
    private String mobile;
    private String email;
    /**
     * An int set from the sync; nothing here gives it meaning.
     */
    private int type;
    /**
     * Defaults to 0.0 until the sync sets it.
     */
    private double balance;
    /** "1" when logged in, "0" otherwise. */
    private String login;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }
}
