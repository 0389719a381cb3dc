/*
 * Builds a horizontal stepper in code from three text cells: minus, the value and plus. A tap on
 * minus or plus moves the stored value by one through setValue, which clamps it to at least 1, and
 * then passes the new value to the listener.
 */
package com.talvefen.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.OnItemViewListener;

/**
 * 步进器: "−", the value and "+". The value is a divisor, so it never goes below 1.
 */
public class SnappingStepper extends LinearLayout implements View.OnClickListener {

    private TextView minusView, valueView, plusView;
    /**
     * Starts at 1, the same as the "1" the value cell is created with, so the text and the number
     * agree before the first tap or setValue call.
     */
    private int value = 1;
    private OnItemViewListener listener;

    public SnappingStepper(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        minusView = addCell("\u2212");
        valueView = addCell("1");
        plusView = addCell("+");
        minusView.setOnClickListener(this);
        plusView.setOnClickListener(this);
    }

    private TextView addCell(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(20);
        view.setGravity(Gravity.CENTER);
        // The 48 is in dp and is converted to px with the screen density. For example, at density
        // 2.0 each cell is at least 96px wide.
        view.setMinWidth((int) (48 * getResources().getDisplayMetrics().density));
        addView(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        // At 1, a minus tap returns before setValue, so the listener is never called with a value
        // that did not change.
        if (v == minusView && value <= 1) {
            return;
        }
        setValue(v == plusView ? value + 1 : value - 1);
        if (listener != null) {
            listener.onItemView(this, value);
        }
    }

    public void setValue(int value) {
        // Any value below 1, including 0 or a negative value from a caller, is stored and shown as
        // 1.
        this.value = Math.max(1, value);
        valueView.setText(String.valueOf(this.value));
    }

    public int getValue() {
        return value;
    }

    /**
     * Only the shown text changes. getValue still returns the stored number, and the next tap
     * steps from that number, not from this text.
     */
    public void setText(String text) {
        valueView.setText(text);
    }

    public void setOnValueChangeListener(OnItemViewListener listener) {
        this.listener = listener;
    }
}
