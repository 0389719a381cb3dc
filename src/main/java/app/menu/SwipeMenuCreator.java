package app.menu;

/**
 * Fills the menu group that SwipeMenuListView shows behind each row.
 */
public interface SwipeMenuCreator {
    void create(MenuGroup menu);
}
