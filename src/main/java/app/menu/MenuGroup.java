/*
 * Keeps menu items in insertion order together with the context they were built for; getItems
 * hands out the backing list itself, so changes made through it alter the group.
 */
package app.menu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

// Represents a group of menu items.
public class MenuGroup {
    private List<MenuItem> items;
    private Context context;

    public MenuGroup(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    public void addItem(final MenuItem item) {
        items.add(item);
    }

    public void setSelectedIndex(final int index) { }

    public List<MenuItem> getItems() { return items; }

    public Context getContext() { return context; }
}
