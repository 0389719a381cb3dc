/*
 * Plain holder for one row of the bundled database's infos table, filled column by column in
 * PlaneDBManager.getQueryInfos. It does not extend DataSupport, so none of its data is saved
 * through LitePal.
 */
package com.talvefen.app.db;

public class PlaneInfosData {
    /**
     * Hardware row id; PlaneDBManager.getQuerySoft takes it to select that hardware's software
     * rows.
     */
    private int t_id;
    private String esc_name;
    /**
     * One of the letters P, C or S that getQueryInfos matched against.
     */
    private String esc_type;
    private String hard_ver;
    private String hard_type;

    public String getEsc_name() {
        return esc_name;
    }

    public String getEsc_type() {
        return esc_type;
    }

    public String getHard_type() {
        return hard_type;
    }

    public String getHard_ver() {
        return hard_ver;
    }

    public int getT_id() {
        return t_id;
    }

    public void setEsc_name(String esc_name) {
        this.esc_name = esc_name;
    }

    public void setEsc_type(String esc_type) {
        this.esc_type = esc_type;
    }

    public void setHard_type(String hard_type) {
        this.hard_type = hard_type;
    }

    public void setHard_ver(String hard_ver) {
        this.hard_ver = hard_ver;
    }

    public void setT_id(int t_id) {
        this.t_id = t_id;
    }
}
