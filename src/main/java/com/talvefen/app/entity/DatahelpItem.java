/*
 * Serializable grouping of an ESC name with a list of tab titles and a list of Datahelp entries.
 */
package com.talvefen.app.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DatahelpItem implements Serializable{
    private static final long serialVersionUID = 1L;
    /**
     * Both lists start empty and are non-null unless a setter passes null. The getters return the
     * live lists, so changes made by a caller alter this object.
     */
    private List<String> tabItemList = new ArrayList<>();
    private List<Datahelp> datahelpList=new ArrayList<>();
    private String esc_name;

    public List<Datahelp> getDatahelpList() {
        return datahelpList;
    }

    public String getEsc_name() {
        return esc_name;
    }

    public List<String> getTabItemList() {
        return tabItemList;
    }

    public void setDatahelpList(List<Datahelp> datahelpList) {
        this.datahelpList = datahelpList;
    }

    public void setEsc_name(String esc_name) {
        this.esc_name = esc_name;
    }

    public void setTabItemList(List<String> tabItemList) {
        this.tabItemList = tabItemList;
    }

}
