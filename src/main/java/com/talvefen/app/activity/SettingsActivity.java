package com.talvefen.app.activity;

import com.talvefen.app.fragment.SettingsFragment;

/**
 * Settings screen. A MainActivity because SettingsFragment talks to its host as one; its one page
 * is made again on onSelected, so its labels follow a new language.
 */
public class SettingsActivity extends MainActivity {

    @Override
    public void onSelected(int page) {
        showPage(new SettingsFragment());
    }
}
