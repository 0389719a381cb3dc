package com.talvefen.app.db;

import org.litepal.crud.DataSupport;

/**
 * LitePal table of switch settings, each stored as "on" or "off": reserve_1 (the reserve option
 * of the welcome and settings pages) and rl_record (recording on the real-time page).
 */
public class SetInfo extends DataSupport {

    private int id;
    private String reserve_1;
    private String rl_record;

    public int getId() {
        return id;
    }

    public String getReserve_1() {
        return reserve_1;
    }

    public String getRl_record() {
        return rl_record;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setReserve_1(String reserve_1) {
        this.reserve_1 = reserve_1;
    }

    public void setRl_record(String rl_record) {
        this.rl_record = rl_record;
    }
}
