/*
 * Wraps the caller's adapter in RowAdapter, which puts each row view inside a MenuRow. In a
 * MenuRow the content fills the width, and a LinearLayout of buttons from the SwipeMenuCreator
 * sits just past its right edge. dispatchTouchEvent watches each gesture: a mostly horizontal drag
 * past the touch slop cancels the list's own handling and scrolls the row by the drag, and on
 * release the row snaps open if more than half the menu shows. At most one row is open at a time.
 * The open row closes on a touch on another row, on a button whose listener returns false, or when
 * its view is rebound.
 */
package com.talvefen.app.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

import app.menu.MenuAdapter;
import app.menu.MenuGroup;
import app.menu.MenuItem;
import app.menu.SwipeMenuCreator;

/**
 * A ListView whose rows slide left to show a strip of menu buttons made by the SwipeMenuCreator.
 * A MenuItem gives the button its background (pressed icon), title, width (gravity, px), title
 * size (type, sp) and title colour (mode).
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** Returning false closes the menu. */
        boolean onMenuItemClick(int position, MenuGroup menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private ListAdapter innerAdapter;
    /**
     * touchRow is the MenuRow under the current gesture's down point, or null; openRow is the row
     * left with its menu shown.
     */
    private MenuRow touchRow, openRow;
    private float downX, downY;
    /**
     * The row's scroll at the down event, so a drag on an open row continues from the menu's width
     * rather than from zero.
     */
    private int startScroll;
    private boolean swiping;
    private final int touchSlop;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        innerAdapter = adapter;
        // A null adapter clears the list without wrapping. Otherwise each call builds a new
        // RowAdapter, which registers an observer on the inner adapter.
        super.setAdapter(adapter == null ? null : new RowAdapter());
    }

    private boolean isSwipeEnabled(int position) {
        // An adapter that is not a MenuAdapter allows a swipe on every row; a MenuAdapter decides
        // per position.
        return !(innerAdapter instanceof MenuAdapter) || ((MenuAdapter) innerAdapter).isItemEnabled(position);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                int pos = pointToPosition((int) downX, (int) downY);
                // pointToPosition gives an adapter position, so the first visible position is
                // subtracted to get the child index.
                View child = pos == INVALID_POSITION ? null : getChildAt(pos - getFirstVisiblePosition());
                touchRow = child instanceof MenuRow ? (MenuRow) child : null;
                // A down anywhere except on the open row closes that row at once, with no
                // animation.
                if (openRow != null && openRow != touchRow) {
                    openRow.scrollTo(0, 0);
                    openRow = null;
                }
                startScroll = touchRow == null ? 0 : touchRow.getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = downX - ev.getX();
                // A swipe starts once per gesture, and only when the row has a measured menu, the
                // drag passes the slop and is more horizontal than vertical, and the position
                // allows it. Example: with a slop of 8, dx 12 and dy 5 starts a swipe, while dx 12
                // and dy 15 does not.
                if (!swiping && touchRow != null && touchRow.menuWidth() > 0 && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - downY) && isSwipeEnabled(touchRow.position)) {
                    swiping = true;
                    // A copy of this move, sent as CANCEL, makes the list and the row's children
                    // drop any press or scroll they had begun.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    // The scroll is clamped to 0..menuWidth. Example: with a 200 px menu and
                    // startScroll 0, dx 250 gives 200 and dx -30 gives 0.
                    touchRow.scrollTo((int) Math.max(0, Math.min(touchRow.menuWidth(), startScroll + dx)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // Example: with a 200 px menu, a release at scroll 101 opens to 200, and a
                    // release at 100 closes, since 100 is not greater than 100.
                    boolean open = touchRow.getScrollX() > touchRow.menuWidth() / 2;
                    touchRow.scrollTo(open ? touchRow.menuWidth() : 0, 0);
                    openRow = open ? touchRow : null;
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** The caller's row with the menu strip laid out to its right, off screen until swiped. */
    private class MenuRow extends ViewGroup {
        View content;
        final MenuGroup group;
        final LinearLayout menuView;
        int position;

        MenuRow(Context context) {
            super(context);
            // Each row has its own MenuGroup, filled once when the row is built, so a creator set
            // later affects only rows built after it.
            group = new MenuGroup(context);
            if (menuCreator != null) {
                menuCreator.create(group);
            }
            menuView = new LinearLayout(context);
            List<MenuItem> items = group.getItems();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                MenuItem item = items.get(i);
                TextView button = new TextView(context);
                button.setBackground(item.getBackground());
                button.setText(item.getTitle());
                button.setTextSize(item.getTitleSize());
                button.setTextColor(item.getTitleColor());
                button.setGravity(Gravity.CENTER);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener set, a click also closes the row. position is read at
                        // click time, so it is the row's current binding.
                        if (menuItemClickListener == null
                                || !menuItemClickListener.onMenuItemClick(position, group, index)) {
                            scrollTo(0, 0);
                            openRow = null;
                        }
                    }
                });
                menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT));
            }
            addView(menuView);
        }

        int menuWidth() {
            // Zero until the row has been measured, and zero blocks a swipe.
            return menuView.getMeasuredWidth();
        }

        void setContent(View view) {
            // The same view handed back by the inner adapter stays in place; a different one
            // replaces the old at index 0, below the menu strip.
            if (view != content) {
                if (content != null) {
                    removeView(content);
                }
                content = view;
                addView(view, 0);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The content gets exactly the row's width and the list's height spec; the menu then
            // gets its natural width and exactly the content's height.
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            int height = content.getMeasuredHeight();
            menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            content.layout(0, 0, r - l, b - t);
            // The menu is placed from the row's right edge outward, so it is off screen at scroll
            // 0 and fully shown at scroll menuWidth.
            menuView.layout(r - l, 0, r - l + menuView.getMeasuredWidth(), b - t);
        }
    }

    private class RowAdapter extends BaseAdapter implements WrapperListAdapter {

        RowAdapter() {
            // Forwards the inner adapter's change and invalidate events to the list, so the
            // wrapped rows refresh with it.
            innerAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return innerAdapter;
        }

        @Override
        public int getCount() {
            return innerAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return innerAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return innerAdapter.getItemId(position);
        }

        @Override
        public boolean isEnabled(int position) {
            return innerAdapter.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled MenuRow is reused with its own menu; any other convertView is ignored and
            // a new row is built. The row's current content goes to the inner adapter as its
            // convertView.
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : new MenuRow(getContext());
            row.setContent(innerAdapter.getView(position, row.content, parent));
            row.position = position;
            // Rebinding resets the scroll, so a recycled view never shows an open menu at another
            // position, and openRow is cleared if it was this view.
            row.scrollTo(0, 0);
            if (row == openRow) {
                openRow = null;
            }
            return row;
        }
    }
}
