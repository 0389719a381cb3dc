/*
 * Stores one user flag, the agreement-alert setting, in a private SharedPreferences file reached
 * through LitePal's application context. The singleton has no instance fields; every read and
 * write fetches the preferences again, so LitePal must be initialised before any call.
 */
package com.talvefen.app.db;

import android.app.Activity;
import android.content.SharedPreferences;

import org.litepal.LitePalApplication;

public class UserInfo {
    private static final String PREF_USER_INFO_NAME = "user_info_pref";
    private static final String KEY_IS_AGREEMENT_ALERT = "key_is_agreement_alert";


    private static UserInfo _sharedInstance;

    private UserInfo() {
    }

    private SharedPreferences.Editor getEditor() {
        return getPref().edit();
    }

    /**
     * Lazy creation without locking; because instances have no fields, any instance behaves the
     * same.
     */
    public static UserInfo getInstance() {
        if (_sharedInstance == null) {
            _sharedInstance = new UserInfo();
        }
        return _sharedInstance;
    }

    private SharedPreferences getPref() {
        return LitePalApplication.getContext().getSharedPreferences(PREF_USER_INFO_NAME, Activity.MODE_PRIVATE);
    }

    public boolean isAgreementAlert() {
        // Returns false until the flag has been written at least once.
        return getPref().getBoolean(KEY_IS_AGREEMENT_ALERT, false);
    }

    public void setIsAgreementAlert(boolean isAgreement) {
        // commit writes synchronously, and its success result is discarded.
        getEditor().putBoolean(KEY_IS_AGREEMENT_ALERT, isAgreement).commit();
    }


}
