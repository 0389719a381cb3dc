/*
 * Shows a given bitmap in a centred dialog two thirds of the screen width and closes it by itself
 * 2.5 seconds after onCreate. onContentChanged and onCreate both set that same width, so the
 * result does not depend on which runs last.
 */
package com.talvefen.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talvefen.app.R;

import java.util.Timer;
import java.util.TimerTask;

public class DialogExportImg extends Dialog {
	private Context mContext;
    private Bitmap bitmap;
    private ImageView imgView; 
	public DialogExportImg(Context context,Bitmap bitmap) {
		super(context,R.style.AlertDialog);
		this.mContext=context;
        this.bitmap=bitmap;
	}

	public void onContentChanged() {
		super.onContentChanged();
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		wl.width = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay().getWidth() / 3 * 2;
		getWindow().setAttributes(wl);

		getWindow().setGravity(Gravity.CENTER);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_export_img);
		setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		// The division happens first: a 1080-pixel-wide screen gives 1080/3 = 360, then 360 * 2 =
		// 720.
		wl.width = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay().getWidth() / 3 * 2;
		wl.gravity = Gravity.CENTER;
		getWindow().setAttributes(wl);
		imgView=findViewById(R.id.imgView);
		imgView.setImageBitmap(bitmap);
		// 2.5秒后自动关闭
		final Timer timer = new Timer();
		TimerTask timerTask=new TimerTask() {
			
			@Override
			public void run() {
				dismiss();
				timer.cancel();
			}
		};
		// The task runs on the Timer's own thread and then ends it. It is not cancelled if the
		// dialog closes earlier, and dismiss on a closed dialog does nothing.
		timer.schedule(timerTask, 2500);
	}
	
	}
