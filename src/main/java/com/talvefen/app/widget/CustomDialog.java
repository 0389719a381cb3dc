/*
 * Base dialog that builds itself in its constructor. It sets the given layout, makes the window
 * wrap its content and centres it, then calls the subclass's initViews. When the context is not an
 * Activity, the window becomes a system alert.
 */
package com.talvefen.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.talvefen.app.R;

public abstract class CustomDialog extends Dialog {

	private Context context;

	public CustomDialog(Context context, int layout) {
		super(context, R.style.AlertDialog);
		this.context = context;
		createDialog(layout);
	}

	public void createDialog(int layout) {
		setContentView(layout);
		setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		wl.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		wl.gravity = Gravity.CENTER;
		getWindow().setAttributes(wl);
		// initViews runs from the superclass constructor, so a subclass's own field initializers
		// have not yet run when it executes.
		initViews();

		if (!(context instanceof Activity)) {
			// 设置window type
			getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}

	}

	public void closeDialog() {
		dismiss();
	}

	public abstract void initViews();
}
