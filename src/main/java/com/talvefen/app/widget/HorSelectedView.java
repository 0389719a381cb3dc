/*
 * Horizontal picker that draws a list of strings in evenly spaced slots, with the selected one
 * centered in its own paint. setData fills items and selectedIndex, and dispatchDraw lays every
 * item out relative to the selection plus scrollOffset. onTouchEvent either drags, stepping the
 * selection by one each time the finger travels a full slot width, or treats a tap as a jump of up
 * to two slots. The listener is told the index after touch changes; setData and the step methods
 * only redraw.
 */
package com.talvefen.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.TintTypedArray;

import com.talvefen.app.R;
import com.talvefen.app.entity.ValueRange;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向版本
 */
public class HorSelectedView extends View {


    private List<String> items = new ArrayList<>(); // 元素
    /**
     * Number of slots across the width; the width divided by it gives itemWidth.
     */
    private int visibleCount = 5;

    private int itemWidth;
    private int viewWidth;

    /**
     * itemWidth is computed once, on the first draw, so later width or visibleCount changes don't
     * respace the items.
     */
    private boolean needsInit = true;//是否需要初始化

    private Rect textBounds = new Rect();


    private TextPaint normalPaint;//画笔
    private float normalTextSize;//未选中文字大小
    private int normalColor;//未选中颜色

    private float selectedTextSize;//被选中字体大小
    private int selectedColor;//被选中颜色
    private Paint selectedPaint;//画笔

    /**
     * Not range-checked by setData; dispatchDraw simply draws nothing while it is out of range.
     */
    private int selectedIndex;

    private HorSelectedView.OnSelectionChangedListener listener;

    private boolean dragging;

    /**
     * Reset to the current x after each drag step, so the next step needs another full itemWidth
     * of travel.
     */
    private float downX;

    /**
     * Added to every item's x so the row follows the finger; zeroed on each step and on finger up.
     */
    private float scrollOffset;

    /**
     * Half the summed widths of the two neighbors, then halved again when drawing; only refreshed
     * when the selection has items on both sides, otherwise the last value is reused.
     */
    private int neighborHalfWidth = 0;
    private int firstTextHeight = 0;
    private int textHeight = 0;

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int position);
    }

    public void setSelectedItem() {

    }

    private Context context;

    public HorSelectedView(Context context) {
        this(context, null);
    }

    public HorSelectedView(Context context, @Nullable android.util.AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorSelectedView(Context context, @Nullable android.util.AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // A plain View skips drawing by default; clickable makes super.onTouchEvent return true,
        // so MOVE and UP events keep arriving.
        setWillNotDraw(false);
        setClickable(true);
        // Must run before initPaints, which reads the sizes and colors set here.
        initAttributes(attrs);
        initPaints();
    }

    private List<String> convertToStrings(List<ValueRange> items) {
        List<String> stringItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            stringItems.add(items.get(i).getValue());
        }
        return stringItems;
    }

    @SuppressLint("RestrictedApi")
    private void initAttributes(android.util.AttributeSet attrs) {
        // Positional indices: 2 is the visible count (default 5), 4 and 3 the selected size and
        // color (color default black), 1 and 0 the normal size and color.
        TintTypedArray ta = TintTypedArray.obtainStyledAttributes(getContext(), attrs, R.styleable.HorSelectedsView);
        visibleCount = ta.getInteger(2, 5);
        selectedTextSize = ta.getDimension(4, getResources().getDimension(2131100041));
        selectedColor = ta.getColor(3, context.getResources().getColor(android.R.color.black));
        normalTextSize = ta.getDimension(1, getResources().getDimension(2131100035));
        normalColor = ta.getColor(0, context.getResources().getColor(2131034341));
        ta.recycle();
    }

    private void initPaints() {
        normalPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        normalPaint.setTextSize(normalTextSize);
        normalPaint.setColor(normalColor);

        selectedPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setColor(selectedColor);
        selectedPaint.setTextSize(selectedTextSize);

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (needsInit) {
            viewWidth = getWidth();
            // For example, a 500px wide view with 5 visible items gives 100px slots.
            itemWidth = viewWidth / visibleCount;
            needsInit = false;
        }

        if (selectedIndex < 0 || selectedIndex > items.size() - 1) {
            return;
        }
        // 文字宽度
        String text = items.get(selectedIndex);
        selectedPaint.getTextBounds(text, 0, text.length(), textBounds);
        int textWidth = textBounds.width();
        textHeight = textBounds.height();
        // Centered horizontally; the baseline is half the text height below the middle, so the
        // glyphs sit vertically centered.
        canvas.drawText(items.get(selectedIndex), getWidth() / 2 - textWidth / 2 + scrollOffset, getHeight() / 2 + textHeight / 2, selectedPaint);

        for (int i = 0; i < items.size(); i++) {
            if (selectedIndex > 0 && selectedIndex < items.size() - 1) {
                normalPaint.getTextBounds(items.get(selectedIndex - 1), 0, items.get(selectedIndex - 1).length(), textBounds);
                int beforeTextWidth = textBounds.width();

                normalPaint.getTextBounds(items.get(selectedIndex + 1), 0, items.get(selectedIndex + 1).length(), textBounds);
                int afterTextWidth = textBounds.width();

                neighborHalfWidth = (beforeTextWidth + afterTextWidth) / 2;
            }


            if(i == 0)
            {
                normalPaint.getTextBounds(items.get(i), 0, items.get(i).length(), textBounds);
                firstTextHeight = textBounds.height();
            }

            if(i !=selectedIndex){
                // Offset by whole slots from the center: with width 500, itemWidth 100, selection
                // 3 and item 1, x = -200 + 250 - neighborHalfWidth/2. Every unselected item uses
                // the first item's height for its baseline.
                canvas.drawText(items.get(i), (i - selectedIndex )*itemWidth+getWidth() / 2 - neighborHalfWidth / 2 + scrollOffset, getHeight() / 2 + firstTextHeight / 2, normalPaint);
            }
        }
    }

    public int getSelectedItem() {
        return selectedIndex;
    }

    public String getSelectedString() {
        // Returns null for an empty list; otherwise the index is used unchecked.
        if (items.size() != 0)
            return items.get(selectedIndex);
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                float scrollX = event.getX();

                // 选中项在两端时不跟随手指偏移
                if(selectedIndex !=0 && selectedIndex !=items.size() - 1){
                    scrollOffset = scrollX - downX ;
                }

                if(scrollX > downX )
                {
                    // Dragging right by a full slot selects the previous item, moving the row as
                    // if pulled right.
                    if( scrollX -downX >=itemWidth)
                    {
                        System.out.println("1---scrollX:=="+scrollX + "------downX:=="+downX+"------anOffset:=="+scrollOffset);
                        //向右滚动
                        if(selectedIndex >0)
                        {
                            scrollOffset = 0;
                            selectedIndex --;
                            downX = scrollX ;
                        }
                    }
                }else{
                    if(downX -scrollX >=itemWidth)
                    {
                        System.out.println("2---scrollX:=="+scrollX + "------downX:=="+downX+"------anOffset:=="+scrollOffset);
                        //向左滚动
                        if(selectedIndex < items.size() - 1 )
                        {
                            scrollOffset = 0;
                            selectedIndex ++;
                            downX = scrollX ;
                        }
                    }
                }
                // Called on every move event, whether or not the index changed.
                if (listener != null) {
                    listener.onSelectionChanged(selectedIndex);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:

                if(!dragging)
                {

                    // Taps map to a slot by downX / itemWidth; with 100px slots, a tap at 50 goes
                    // back two, 150 back one, 250 stays, 350 forward one, 450 forward two.
                    if(downX <= 2*itemWidth){
                        if(downX/itemWidth < 1)//往左边移动两次
                        {
                            selectedIndex = selectedIndex -2;
                        }else if((downX/itemWidth) >= 1 && (downX/itemWidth) < 2)//往左边移动一次
                        {
                            selectedIndex -- ;
                        }
                    }else if(downX >= 2*itemWidth ){

                        if( downX /itemWidth > 4){
                            selectedIndex = selectedIndex+2;
                        }else if((downX/itemWidth) >= 3 && (downX/itemWidth) < 4)//往右边移动一次
                        {
                            selectedIndex ++ ;
                        }
                    }



                    // Clamps jumps past either end back to 0..size-1.
                    if (selectedIndex >= items.size()) {
                        selectedIndex = items.size() - 1;
                    } else if (selectedIndex <= 0) {
                        selectedIndex = 0;
                    }

                    dragging = false;

                    if (listener != null) {
                        listener.onSelectionChanged(selectedIndex);
                    }
                }

                scrollOffset = 0;
                invalidate();
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 向左滚动一格
     */
    public void setAnLeftOffset() {
        // Bounded at the last item and does not notify the listener.
        if (selectedIndex < items.size() - 1) {
            selectedIndex ++;
            invalidate();
        }
    }

    /**
     * 向右滚动一格
     */
    public void setAnRightOffset() {
        if (selectedIndex  >0) {
            selectedIndex --;
            invalidate();
        }
    }

    /**
     * Replaces the items and selection without validating the index; slot spacing is left as
     * computed on the first draw.
     */
    public void setData(List<ValueRange> strings, int selectedIndex) {
        this.items = convertToStrings(strings);
        this.selectedIndex = selectedIndex;
        invalidate();
    }

    public void setSeeSize(int seeSize) {
        // The guard tests the current count, not the argument, and the new value only affects
        // spacing if set before the first draw.
        if (visibleCount > 0) {
            visibleCount = seeSize;
            invalidate();
        }
    }

}
