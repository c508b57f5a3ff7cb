/*
 * A holder with strings for id, code and name plus an int length, each set through a setter.
 */
package com.lorrania.model;

/**
 * An operator of a spinner. The loaders fill id and name; GlobalActivity fills code, name and
 * length from its own operator reply.
 */
public class Operator {
    /**
     * Stays null for GlobalActivity's operators, which set code instead.
     */
    private String id;
    /**
     * Stays null for operators from the loaders, which set only id and name.
     */
    private String code;
    private String name;
    private int length;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public void setLength(int length) {
        this.length = length;
    }
}
