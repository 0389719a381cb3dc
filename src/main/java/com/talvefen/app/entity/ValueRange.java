package com.talvefen.app.entity;

/**
 * One value a parameter can take: its index (the number sent to the ESC) and its text.
 */
public class ValueRange {
    private int keyId;
    private String value;

    public int getKeyId() {
        return keyId;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
