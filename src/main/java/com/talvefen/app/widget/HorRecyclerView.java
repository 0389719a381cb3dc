package com.talvefen.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal wheel picker: the item that comes to rest in the centre is the selected one. The ends
 * are padded so that the first and the last item can reach the centre. The adapter must be an
 * ItemViewProvider and the layout manager a LinearLayoutManager.
 */
public class HorRecyclerView extends RecyclerView {

    public interface OnSelectedPositionChangedListener {
        void onSelectedPositionChanged(int pos);
    }

    public interface ItemViewProvider {
        /** An item view, to measure the item width. */
        View getItemView();

        void setItemHighlighted(boolean highlighted, int pos, RecyclerView.ViewHolder holder, int item);
    }

    private OnSelectedPositionChangedListener listener;
    private int initPos;
    private boolean initDone;
    private int selectedPos = -1;

    public HorRecyclerView(Context context) {
        this(context, null);
    }

    public HorRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
    }

    public void setOnSelectedPositionChangedListener(OnSelectedPositionChangedListener listener) {
        this.listener = listener;
    }

    /** The item centred on the next layout. */
    public void setInitPos(int pos) {
        initPos = pos;
        initDone = false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View item = getAdapter() instanceof ItemViewProvider ? ((ItemViewProvider) getAdapter()).getItemView() : null;
        if (!initDone && item != null && item.getWidth() > 0) {
            initDone = true;
            final int pad = (getWidth() - item.getWidth()) / 2;
            // padding and position take effect on the next layout, not inside this one
            post(new Runnable() {
                @Override
                public void run() {
                    setPadding(pad, getPaddingTop(), pad, getPaddingBottom());
                    ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(initPos, 0);
                    selectedPos = initPos;
                }
            });
        } else if (initDone) {
            highlight();
        }
    }

    /** Scrolls the item at pos to the centre; it is reported once the scroll stops. */
    public void moveToPosition(int pos) {
        View view = getLayoutManager().findViewByPosition(pos);
        if (view == null) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(pos, 0);
            select(pos);
        } else if (offsetToCenter(view) == 0) {
            select(pos);
        } else {
            smoothScrollBy(offsetToCenter(view), 0);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || getChildCount() == 0) {
            return;
        }
        View nearest = getChildAt(0);
        for (int i = 1; i < getChildCount(); i++) {
            if (Math.abs(offsetToCenter(getChildAt(i))) < Math.abs(offsetToCenter(nearest))) {
                nearest = getChildAt(i);
            }
        }
        if (offsetToCenter(nearest) != 0) {
            smoothScrollBy(offsetToCenter(nearest), 0);
        } else {
            select(getChildAdapterPosition(nearest));
        }
    }

    private int offsetToCenter(View view) {
        return (view.getLeft() + view.getRight()) / 2 - getWidth() / 2;
    }

    private void select(int pos) {
        selectedPos = pos;
        highlight();
        if (listener != null) {
            listener.onSelectedPositionChanged(pos);
        }
    }

    private void highlight() {
        if (!(getAdapter() instanceof ItemViewProvider)) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            int pos = holder.getAdapterPosition();
            ((ItemViewProvider) getAdapter()).setItemHighlighted(pos == selectedPos, pos, holder, selectedPos);
        }
    }
}
