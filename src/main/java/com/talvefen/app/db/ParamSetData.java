/*
 * Stores a named set of parameters as one LitePal row: the name, an ESC name, a firmware version,
 * the parameter text and a time string. All of them are plain strings with getters and setters and
 * no validation.
 */
package com.talvefen.app.db;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public class ParamSetData extends DataSupport {
    private int id;
    private String s_escName;
    private String s_firmVer;
    /**
     * LitePal puts a UNIQUE constraint on s_name, so the database refuses a second row with a name
     * that is already stored instead of adding it.
     */
    @Column(unique = true)
    private String s_name;
    private String s_param;
    private String s_time;

    public int getId() {
        return id;
    }

    public String getS_escName() {
        return s_escName;
    }

    public String getS_firmVer() {
        return s_firmVer;
    }

    public String getS_name() {
        return s_name;
    }

    public String getS_param() {
        return s_param;
    }

    public String getS_time() {
        return s_time;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setS_escName(String s_escName) {
        this.s_escName = s_escName;
    }

    public void setS_firmVer(String s_firmVer) {
        this.s_firmVer = s_firmVer;
    }

    public void setS_name(String s_name) {
        this.s_name = s_name;
    }

    public void setS_param(String s_param) {
        this.s_param = s_param;
    }

    public void setS_time(String s_time) {
        this.s_time = s_time;
    }
}
