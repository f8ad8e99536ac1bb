/*
 * Holds two strings, primary and secondary. There are no setters: both are fixed by the
 * constructor, and the no-argument constructor leaves them null.
 */
package com.gardetix.modelo;

public class NamePair {
    private String secondary;
    private String primary;

    public NamePair() {
        primary = null;
        secondary = null;
    }

    public NamePair(String primary, String secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public String getSecondary() {
        return secondary;
    }

    public String getPrimary() {
        return primary;
    }
}
