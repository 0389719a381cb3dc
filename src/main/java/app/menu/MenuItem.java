package app.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;

// Represents an individual menu item.
public class MenuItem {
    private Drawable normalIcon;
    private Drawable pressedIcon;
    private String title;
    private int type;
    private int gravity;
    private int mode;

    /**
     * The Context is not stored; every field stays null or 0 until a setter runs.
     */
    public MenuItem(Context context) { }

    // Getters and setters
    public void setPressedIcon(Drawable pressedIcon) { this.pressedIcon = pressedIcon; }
    public void setTitle(String title) { this.title = title; }
    /**
     * Type, gravity and mode are stored as given, with no range check.
     */
    public void setType(int type) { this.type = type; }
    public void setGravity(int gravity) { this.gravity = gravity; }
    public void setMode(int mode) { this.mode = mode; }
    public Drawable getPressedIcon() { return pressedIcon; }
    public Drawable getNormalIcon() { return normalIcon; }
    public String getTitle() { return title; }
    public int getType() { return type; }
    public int getGravity() { return gravity; }
    public int getMode() { return mode; }
}
