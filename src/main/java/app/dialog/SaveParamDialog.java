/*
 * Collects a name for the current parameter set, shows the device name, firmware version and
 * current time, and on save builds a ParamSetData from those texts plus the parameter string
 * passed in. The record, the name, the keep-image choice and an optional screenshot of the content
 * layout go to ParamSetFragment.saveParamSet, and then the dialog closes. The context must be an
 * Activity because it is cast to one for the display size.
 */
package app.dialog;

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
import app.util.AppUtils;
import app.util.ImageUtil;
import app.util.ToastUtils;

/**
 * 保存参数
 */
public class SaveParamDialog extends Dialog {

    private Context context;
    private TextView saveButton;
    private EditText nameEdit;
    private TextView escNameText;
    private TextView firmVerText;
    private TextView timeText;
    private String paramData;
    private Switch keepImageSwitch;
    /**
     * Starts true, so an image is captured unless the switch reports unchecked.
     */
    private boolean keepImage = true;
    private NetInfo netInfo;
    private ParamSetFragment fragment;
    private LinearLayout paramLayout;

    public SaveParamDialog(Context context, String data, NetInfo netinfo, ParamSetFragment frag) {
        super(context, R.style.BaseDialog);
        this.context = context;
        this.paramData = data;
        this.netInfo = netinfo;
        this.fragment = frag;

    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Runs during setContentView; onCreate then replaces this width with 2.5/3 of the shorter
        // screen side.
        params.width = (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 3) * 2;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_param_dialog);
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        // Example: a 1920x1080 landscape display uses the height, 1080 / 3 = 360, times 2.5 = 900
        // pixels.
        if (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() >
                ((Activity) context).getWindowManager().getDefaultDisplay().getHeight()) {
            attr.width = (int) (2.5 * (((Activity) context).getWindowManager().getDefaultDisplay().getHeight() / 3));
        } else {
            attr.width = (int) (2.5 * (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 3));
        }
        attr.gravity = Gravity.CENTER;
        getWindow().setAttributes(attr);

        paramLayout = findViewById(R.id.para_content);
        LinearLayout nameLayout = findViewById(R.id.name_layout);
        nameEdit = findViewById(R.id.param_name);
        escNameText = findViewById(R.id.esc_name);
        firmVerText = findViewById(R.id.firm_ver);
        timeText = findViewById(R.id.time_txt);
        saveButton = findViewById(R.id.btn_save);
        keepImageSwitch = findViewById(R.id.keepImage_checkBox);
        escNameText.setText(netInfo.getEsc2Str());
        // A null or empty version shows five asterisks, and that placeholder text is what gets
        // saved as the firmware version.
        if (netInfo.getEsc3Str() == null) {
            firmVerText.setText("*****");
        } else if (netInfo.getEsc3Str().equals("")) {
            firmVerText.setText("*****");
        } else {
            firmVerText.setText(netInfo.getEsc3Str());
        }
        String current_time=AppUtils.getCurrentTime();
        timeText.setText(current_time);
        keepImageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                keepImage = isChecked;
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name only shows a toast and leaves the dialog open; a name made only of
                // spaces passes this check.
                if (nameEdit.getText().toString().equals("")) {
                    ToastUtils.showShortToast(context,R.string.alertinput_param_name);
                } else {
                    Bitmap bitmap = null;
                    ParamSetData paramSetData = new ParamSetData();
                    paramSetData.setS_name(nameEdit.getText().toString());
                    paramSetData.setS_escName(escNameText.getText().toString());
                    paramSetData.setS_firmVer(firmVerText.getText().toString());
                    paramSetData.setS_param(paramData);
                    paramSetData.setS_time(timeText.getText().toString());
                    // The name field is disabled and its background removed before capture, so the
                    // image shows the name as plain text; without keepImage the bitmap passed on
                    // stays null.
                    if (keepImage) {
                        nameEdit.setEnabled(false);
                        nameEdit.setBackgroundDrawable(null);
                        bitmap = ImageUtil.captureLayout(context, paramLayout);
                    }
                    fragment.saveParamSet(paramSetData, nameEdit.getText().toString(), keepImage, bitmap);
                    // SaveParamDialog.this is needed because inside the anonymous listener a plain
                    // this is the listener.
                    SaveParamDialog.this.dismiss();
                }
            }
        });

    }
}
