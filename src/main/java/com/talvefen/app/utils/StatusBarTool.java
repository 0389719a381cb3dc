package com.talvefen.app.utils;

import android.content.Context;

/**
 * Size of the system status bar, for the spacer views the screens put under it.
 */
public class StatusBarTool {

    /**
     * Returns the status bar height in px, or defValue when the system does not define one.
     */
    public static int getStatusBarHeight(Context context, int defValue) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : defValue;
    }
}
