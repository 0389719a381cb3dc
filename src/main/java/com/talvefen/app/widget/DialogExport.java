/*
 * Export dialog for a parameter string: it shows the name from netInfo, a firmware text and the
 * current time, takes a save name, and passes a ParamSetData record to
 * ParamSetFragment.ExportMessage. The width is set twice. onContentChanged runs when
 * setContentView is called in onCreate and sets two thirds of the screen width; onCreate then
 * replaces that with the shorter screen side scaled by 2.5/3. A switch decides whether a bitmap of
 * export_save_time_ll is captured and sent with the record.
 */
package com.talvefen.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.talvefen.app.R;
import com.talvefen.app.db.ParamSetData;
import com.talvefen.app.entity.NetInfo;
import com.talvefen.app.fragment.ParamSetFragment;
import com.talvefen.app.utils.CommonUtil;
import com.talvefen.app.utils.ScreenShotHelper;
import com.talvefen.app.utils.ToastUtils;

public class DialogExport extends Dialog {
	private Context mContext;
	private EditText saveNameET;
	private TextView escNameTv;
	private TextView firmTV;
	private TextView timeTV;
	private TextView okBtn;
	private String paramStr;
	private Switch mSwitch;
	private NetInfo netInfo;
	private ParamSetFragment paramSetFragment;
	private LinearLayout exLaout;
	private LinearLayout export_save_time_ll;
	/**
	 * Follows the switch and is read only when the OK button is pressed.
	 */
	private boolean withScreenshot = true;
	public DialogExport(Context context,String paramStr,NetInfo netInfo,ParamSetFragment paramSetFragment) {
		super(context,R.style.AlertDialog);
		this.mContext=context;
		this.paramStr=paramStr;
		this.netInfo=netInfo;
		this.paramSetFragment=paramSetFragment;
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
		setContentView(R.layout.dialog_export);
		setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		
		// Sizes from the shorter display side. On a 1920x1080 landscape screen, integer division
		// gives 1080/3 = 360, and 360 * 2.5 = 900 pixels wide.
		if(((Activity) mContext).getWindowManager()
				.getDefaultDisplay().getWidth()>((Activity) mContext).getWindowManager()
				.getDefaultDisplay().getHeight()){
			wl.width = (int) (((Activity) mContext).getWindowManager()
					.getDefaultDisplay().getHeight() /3 *2.5);
		}else{
			wl.width = (int) (((Activity) mContext).getWindowManager()
					.getDefaultDisplay().getWidth() /3 *2.5);
		}
		wl.gravity = Gravity.CENTER;
		getWindow().setAttributes(wl);
		export_save_time_ll=findViewById(R.id.export_save_time_ll);
		exLaout=findViewById(R.id.exLaout);
		saveNameET=findViewById(R.id.saveNameET);
		escNameTv=findViewById(R.id.escNameTV);
		firmTV=findViewById(R.id.firmTV);
		timeTV=findViewById(R.id.timeTV);
		okBtn=findViewById(R.id.okBtn);
		mSwitch=findViewById(R.id.switch1);
		escNameTv.setText(netInfo.getEsc2Str());
		// A null or empty firmware string is shown, and so stored, as the placeholder.
		// DialogImport queries with the same placeholder, so those records still match.
		if(netInfo.getEsc3Str()!=null&&!netInfo.getEsc3Str().equals("")){
			firmTV.setText(netInfo.getEsc3Str());
		}else{
			firmTV.setText("*****");
		}
		// The time is taken when the dialog is created, and that text, not the time of the click,
		// is stored in s_time.
		timeTV.setText(CommonUtil.getCurrentTime());
		
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				withScreenshot=isChecked;
			}
		});
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty name only shows a toast. The dialog still closes below, so nothing is
				// exported.
				if(saveNameET.getText().toString().equals("")){
					ToastUtils.show(mContext, R.string.export_param_succe_fail);
				}else{
					ParamSetData paramSetData = new ParamSetData();
					paramSetData.setS_name(saveNameET.getText().toString());
					// Record fields are read back from the views, so the stored name and firmware
					// equal what the dialog showed, including the placeholder.
					paramSetData.setS_escName(escNameTv.getText().toString());
					paramSetData.setS_firmVer(firmTV.getText().toString());
					paramSetData.setS_param(paramStr);
					paramSetData.setS_time(timeTV.getText().toString());
					Bitmap bitmap=null;
					// withScreenshot starts true, so the capture happens unless the switch is turned
					// off. The field is locked and its background dropped before capture so the
					// name shows as plain text. When the switch is off, the bitmap stays null.
					if(withScreenshot){
						saveNameET.setEnabled(false);
						saveNameET.setBackgroundDrawable(null);
						bitmap=ScreenShotHelper.loadBitmapFromView(mContext, export_save_time_ll);	
					}
					// The fragment gets the record, the name again, the switch state and the
					// bitmap, which is null when the switch was off.
					paramSetFragment.ExportMessage(paramSetData,saveNameET.getText().toString(),withScreenshot,bitmap);	
				}
				// Runs on both branches, after the export call when a name was entered.
				dismiss();
			}
		});
		
	}
	
}
