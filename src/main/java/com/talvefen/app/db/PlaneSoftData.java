package com.talvefen.app.db;

/**
 * Holder for one software row: a firmware version and its image for the hardware t_id.
 */
public class PlaneSoftData {
    private int t_id;
    private String firm_ver;
    private byte[] firmware;
    private String p_item;
    private String remarks;

    public String getFirm_ver() {
        return firm_ver;
    }

    public byte[] getFirmware() {
        return firmware;
    }

    public void setFirm_ver(String firm_ver) {
        this.firm_ver = firm_ver;
    }

    public void setFirmware(byte[] firmware) {
        this.firmware = firmware;
    }

    public void setP_item(String p_item) {
        this.p_item = p_item;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setT_id(int t_id) {
        this.t_id = t_id;
    }
}
