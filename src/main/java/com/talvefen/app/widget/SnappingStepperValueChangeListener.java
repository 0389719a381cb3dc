/*
 * Callback that receives a view together with an integer value.
 */
package com.talvefen.app.widget;

import android.view.View;

public interface SnappingStepperValueChangeListener {

    public void onValueChange(View view, int value);
}
