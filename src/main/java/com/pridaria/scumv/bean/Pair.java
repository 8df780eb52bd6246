/*
 * A string pair with no setters, so both values stay as given to the constructor; either may be
 * null.
 */
package com.pridaria.scumv.bean;

/**
 * A label (key) and the value it stands for, both strings.
 */
public class Pair {
    private String key, value;

    public Pair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
