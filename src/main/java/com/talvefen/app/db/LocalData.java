/*
 * Persists one LitePal row of app settings and links: UI language, guide text, firmware and app
 * version strings with their links, a detail link and a Bundle. It has no logic beyond field
 * access; EchartsDataBean loads the first stored row with DataSupport.findFirst and reads only its
 * language, to pick chart labels.
 */
package com.talvefen.app.db;

import android.os.Bundle;

import org.litepal.crud.DataSupport;

public class LocalData extends DataSupport {

    /**
     * LitePal fills this field with the row's generated primary key when the row is saved.
     */
    private int id;
    /**
     * After AppUtils.normalizeString, EchartsDataBean compares this value with "简体中文" exactly;
     * every other value gives English chart labels.
     */
    private String language; //语言
    private String guide;
    private String firm_ver;
    private String firm_link;
    private String soft_ver; //app版本号
    private String soft_link; //app链接
    private String detail_link;
    /**
     * The setter keeps the caller's Bundle object itself, so later changes to that Bundle show
     * through here.
     */
    private Bundle bundleCopy;

    public Bundle getBundleCopy() {
        return bundleCopy;
    }

    public String getDetail_link() {
        return detail_link;
    }

    public String getFirm_link() {
        return firm_link;
    }

    public String getFirm_ver() {
        return firm_ver;
    }

    public String getGuide() {
        return guide;
    }

    public int getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    public String getSoft_link() {
        return soft_link;
    }

    public String getSoft_ver() {
        return soft_ver;
    }

    public void setBundleCopy(Bundle bundleCopy) {
        this.bundleCopy = bundleCopy;
    }

    public void setDetail_link(String detail_link) {
        this.detail_link = detail_link;
    }

    public void setFirm_link(String firm_link) {
        this.firm_link = firm_link;
    }

    public void setFirm_ver(String firm_ver) {
        this.firm_ver = firm_ver;
    }

    public void setGuide(String guide) {
        this.guide = guide;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setSoft_link(String soft_link) {
        this.soft_link = soft_link;
    }

    public void setSoft_ver(String soft_ver) {
        this.soft_ver = soft_ver;
    }
}
