/*
 * Shows a centered rename dialog whose edit field is prefilled with the CsvInfo's file name and
 * whose title comes from the constructor. Tapping the OK view passes the edited text and the file
 * path to RealTimeFragment.RenameMessage, then dismisses. The window width is set twice:
 * onContentChanged, triggered by setContentView inside onCreate, applies two thirds of the display
 * width, and onCreate then overwrites it with a width based on the shorter display side. A touch
 * down outside the focused EditText hides the soft keyboard and clears that focus.
 */
package com.talvefen.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talvefen.app.R;
import com.talvefen.app.entity.CsvInfo;
import com.talvefen.app.fragment.RealTimeFragment;

public class DialogRenameShow extends Dialog {

	private Context mContext;
	private EditText editValue;
	private TextView titleView;
	private TextView okSelect;
	private String titleValue;
	private CsvInfo info;

	public DialogRenameShow(Context context, String value,CsvInfo info) {
		super(context, R.style.AlertDialog);
		this.mContext = context;
		this.info = info;
		this.titleValue = value;
	}
	
	@Override  
    public void onContentChanged() {
        super.onContentChanged();  
        WindowManager.LayoutParams lp = getWindow().getAttributes();  
        // Integer division runs before the multiply, so a 1080px wide display gives 360 * 2 =
        // 720px.
        lp.width = (((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth() / 3) * 2;
        getWindow().setAttributes(lp);  
        getWindow().setGravity(Gravity.CENTER);  
    }
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_csv_rename);
		this.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Uses the shorter display side so the dialog fits either orientation; 1920x1080 landscape
		// gives 1080 / 3 = 360, then 360 * 2.5 = 900px.
		if(((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth() > ((Activity) mContext).getWindowManager().getDefaultDisplay().getHeight()){
			lp.width = (int) ((((Activity) mContext).getWindowManager().getDefaultDisplay().getHeight() / 3)*2.5);	
		}else{
			lp.width = (int) ((((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth() / 3)*2.5);
		}
		
		lp.gravity = Gravity.CENTER;
		// 在初始化gravity下面一句话必须要
		getWindow().setAttributes(lp);
		editValue = findViewById(R.id.editValue);
		titleView = findViewById(R.id.titleView);
		okSelect = findViewById(R.id.okSelect);
		titleView.setText(titleValue);
		editValue.setText(info.getFileName());
		// Places the cursor after the last character of the prefilled name.
		editValue.setSelection(editValue.getText().toString().length());
		okSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RealTimeFragment.RenameMessage(editValue.getText().toString(),info.getFilePath());
				
				dismiss();
			}
		});

	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			// The check also clears the EditText's focus when it returns true, so v is non-null
			// inside this branch.
			if (isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		// Events the window's views did not consume fall back to the dialog's own onTouchEvent.
		return onTouchEvent(ev);
	}

	/**
	 * Returns true only when v is an EditText and the raw screen point lies outside its on-screen
	 * rectangle. The bounds are exclusive, so a touch exactly on an edge counts as outside.
	 */
	private boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] location = { 0, 0 };
			v.getLocationOnScreen(location);
			int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getRawX() > left && event.getRawX() < right
					&& event.getRawY() > top && event.getRawY() < bottom) {
				// 点击EditText的事件，忽略它。
				return false;
			}else {
				
				v.clearFocus();
			
				return true;
			}
			
		}
		return false;
	}
}
