/*
 * Mutable holder with plain getters and setters. The two text fields start as empty strings and
 * the flag starts false, so reading them before any set gives "" and false rather than null.
 */
package com.talvefen.app.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * What the ESC reported in its info frame. The esc strings stay null until a frame is parsed;
 * the number lists are live lists that callers clear and fill.
 */
public class NetInfo {
    private String esc1Str;
    private String esc2Str;
    private String esc3Str;
    private String allNetData = "";
    private String numSaveStrs = "";
    private boolean readToFFF;
    /**
     * Both lists are final and have no setter, so every getter call returns the same list object
     * for the life of this instance, and clearing it through one reference clears it for all
     * holders.
     */
    private final List<Integer> numList = new ArrayList<>();
    private final List<Integer> numUpList = new ArrayList<>();

    public String getEsc1Str() {
        return esc1Str;
    }

    public void setEsc1Str(String esc1Str) {
        this.esc1Str = esc1Str;
    }

    public String getEsc2Str() {
        return esc2Str;
    }

    public void setEsc2Str(String esc2Str) {
        this.esc2Str = esc2Str;
    }

    public String getEsc3Str() {
        return esc3Str;
    }

    public void setEsc3Str(String esc3Str) {
        this.esc3Str = esc3Str;
    }

    public String getAllNetData() {
        return allNetData;
    }

    public void setAllNetData(String allNetData) {
        this.allNetData = allNetData;
    }

    public String getNumSaveStrs() {
        return numSaveStrs;
    }

    public void setNumSaveStrs(String numSaveStrs) {
        this.numSaveStrs = numSaveStrs;
    }

    public boolean isReadToFFF() {
        return readToFFF;
    }

    public void setReadToFFF(boolean readToFFF) {
        this.readToFFF = readToFFF;
    }

    public List<Integer> getNumList() {
        return numList;
    }

    public List<Integer> getNumUpList() {
        return numUpList;
    }
}
