package app.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;

// Represents an individual menu item.
public class MenuItem {
    private Drawable icon;
    private Drawable background;
    private String title;
    private int titleSize;
    private int width;
    private int titleColor;

    /**
     * The Context is not stored; every field stays null or 0 until a setter runs.
     */
    public MenuItem(Context context) { }

    // Getters and setters
    public void setBackground(Drawable background) { this.background = background; }
    public void setTitle(String title) { this.title = title; }
    /**
     * Title size, width and title colour are stored as given, with no range check.
     */
    public void setTitleSize(int titleSize) { this.titleSize = titleSize; }
    public void setWidth(int width) { this.width = width; }
    public void setTitleColor(int titleColor) { this.titleColor = titleColor; }
    public Drawable getBackground() { return background; }
    public Drawable getIcon() { return icon; }
    public String getTitle() { return title; }
    public int getTitleSize() { return titleSize; }
    public int getWidth() { return width; }
    public int getTitleColor() { return titleColor; }
}
