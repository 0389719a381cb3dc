/*
 * Holds one row of a logged CSV file as text, one string per column, and can be serialized as a
 * whole. EchartsDataBean.getManyData turns the fields into numbers: noStr, r_str, i_str and o_str
 * as Integer, and v_str, a_str and t_str as Double. It parses t_str2 and w_str as Double only when
 * CsvLogger reports more than 8 columns. Values are kept unparsed here, so a bad value only fails
 * when the row is charted.
 */
package com.talvefen.app.entity;

import java.io.Serializable;

/**
 * csv文件的内容
 */

public class CsvFileData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Parsed as an Integer and used as the chart's x-axis value.
     */
    private String noStr;
    private String v_str;
    private String a_str;
    private String t_str;
    private String r_str;
    private String i_str;
    private String o_str;
    /**
     * Not read when the chart JSON is built.
     */
    private String timeStr;
    /**
     * Read only for logs wider than 8 columns, so it can stay null for narrower logs.
     */
    private String t_str2;

    public String getT_str2() {
        return t_str2;
    }

    public void setT_str2(String t_str2) {
        this.t_str2 = t_str2;
    }

    /**
     * Like t_str2, read only for logs wider than 8 columns.
     */
    private String w_str;

    public String getW_str() {
        return w_str;
    }

    public void setW_str(String w_str) {
        this.w_str = w_str;
    }

    public String getTimeStr() {
        return timeStr;
    }

    public void setTimeStr(String timeStr) {
        this.timeStr = timeStr;
    }

    public String getNoStr() {
        return noStr;
    }

    public void setNoStr(String noStr) {
        this.noStr = noStr;
    }

    public String getV_str() {
        return v_str;
    }

    public void setV_str(String v_str) {
        this.v_str = v_str;
    }

    public String getA_str() {
        return a_str;
    }

    public void setA_str(String a_str) {
        this.a_str = a_str;
    }

    public String getT_str() {
        return t_str;
    }

    public void setT_str(String t_str) {
        this.t_str = t_str;
    }

    public String getR_str() {
        return r_str;
    }

    public void setR_str(String r_str) {
        this.r_str = r_str;
    }

    public String getI_str() {
        return i_str;
    }

    public void setI_str(String i_str) {
        this.i_str = i_str;
    }

    public String getO_str() {
        return o_str;
    }

    public void setO_str(String o_str) {
        this.o_str = o_str;
    }


}
