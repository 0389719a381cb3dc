package com.talvefen.app.entity;

import java.util.List;

/**
 * One parameter row: its id and name, the default value index and text, and the values it can
 * take (a value's keyId is its position in valueRangeList).
 */
public class TabItem {
    private int id;
    private String item_name;
    private int valueId;
    private String item_value;
    private List<ValueRange> valueRangeList;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getItem_name() {
        return item_name;
    }

    public void setItem_name(String item_name) {
        this.item_name = item_name;
    }

    public int getValueId() {
        return valueId;
    }

    public void setValueId(int valueId) {
        this.valueId = valueId;
    }

    public String getItem_value() {
        return item_value;
    }

    public void setItem_value(String item_value) {
        this.item_value = item_value;
    }

    public List<ValueRange> getValueRangeList() {
        return valueRangeList;
    }

    public void setValueRangeList(List<ValueRange> valueRangeList) {
        this.valueRangeList = valueRangeList;
    }
}
