/*
 * Base for menu list adapters; every position counts as enabled unless a subclass overrides
 * isItemEnabled.
 */
package app.menu;

import android.widget.BaseAdapter;

public abstract class MenuAdapter extends BaseAdapter {

    public boolean isItemEnabled(int position) {
        return true;
    }

}
