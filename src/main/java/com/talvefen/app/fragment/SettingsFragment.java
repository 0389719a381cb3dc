/*
 * Settings page: shows the current language, the cache size with a clear action, and a switch for
 * the Reserve_1 value in the first SetInfo row. initViews loads the stored state into the views.
 * Taps go to onClick, which opens LanguageDialog or a confirm dialog, and the chosen language
 * comes back through onLanguageSelected.
 */
package com.talvefen.app.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talvefen.app.R;
import com.talvefen.app.activity.MainActivity;
import com.talvefen.app.db.LocalData;
import com.talvefen.app.db.SetInfo;
import com.talvefen.app.service.TalvefenService;
import com.talvefen.app.utils.StorageUtils;
import com.suke.widget.SwitchButton;

import app.dialog.LanguageDialog;
import app.util.AppUtils;
import app.util.ToastUtils;

import org.litepal.crud.DataSupport;

public class SettingsFragment extends Fragment implements View.OnClickListener,LanguageDialog.LanguageListener {


    private View rootView;
    private Context context;
    private TextView namevalue,statustv,cache_size;
    private RelativeLayout english,resetdata;
    private MainActivity mainActivity;
    private SwitchButton synBtn;

    private void initViews() {

        TextView language = rootView.findViewById(R.id.language);
        TextView reset = rootView.findViewById(R.id.reset);
        english = rootView.findViewById(R.id.english);
        resetdata = rootView.findViewById(R.id.resetdata);
        english.setOnClickListener(this);
        resetdata.setOnClickListener(this);
        namevalue = rootView.findViewById(R.id.namevalue);
        cache_size = rootView.findViewById(R.id.cache_size);
        cache_size.setText(StorageUtils.getInstance(context).getCacheSize());
        statustv = rootView.findViewById(R.id.statustv);
        statustv.setVisibility(TalvefenService.isModeActive()?View.VISIBLE:View.GONE);
        synBtn = rootView.findViewById(R.id.sbtn_reserve);
        // A SetInfo row must exist; the switch starts checked only for a stored value of "on".
        synBtn.setChecked(AppUtils.normalizeString(
                DataSupport.findFirst(SetInfo.class).getReserve_1(), 1).equals("on"));
        // The switch can be changed, and the listener stores the value, only while the mode is
        // inactive.
        synBtn.setEnabled(!TalvefenService.isModeActive());
        synBtn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(!TalvefenService.isModeActive()) {
                    // store the switch state as "on"/"off" in Reserve_1
                    final SetInfo setinfo = DataSupport.findFirst(SetInfo.class);
                    if (isChecked) {
                        setinfo.setReserve_1("on");
                    } else {
                        setinfo.setReserve_1("off");
                    }
                    // The check reads the stored value from before this change. A row that already
                    // holds a value is updated as id 1; otherwise save() is called on the fetched
                    // object.
                    if(!AppUtils.normalizeString(DataSupport.findFirst(SetInfo.class).getReserve_1(),1).equals("")){
                        setinfo.update(1);
                    }else{
                        setinfo.save();
                    }
                }
            }
        });
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Confirming clears all caches and shows
     * the new size; the neutral button only closes it. A new dialog is built on each call, so the
     * isShowing check is false.
     */
    private void showAlert(int titleRes, int messageRes) {
        AlertDialog.Builder adb = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        adb.setCancelable(false);
        AlertDialog dialog = adb.create();
        dialog.setTitle(getString(titleRes));
        dialog.setMessage(getString(messageRes));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.config),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        StorageUtils.getInstance(context).clearAllCaches();
                        cache_size.setText(StorageUtils.getInstance(context).getCacheSize());
                        dialog.cancel();
                    }
                });
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL,getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        if (!dialog.isShowing())
        {
            dialog.show();
        }
    }

    @Override
    public void onLanguageSelected(String name) {
        namevalue.setText(name);
        // Applies the language stored in LocalData rather than the name passed in, then calls
        // onSelected(4) and refreshes the activity's data 200 ms later.
        AppUtils.setLanguage(context,DataSupport.findFirst(LocalData.class).getLanguage());
        mainActivity.onSelected(4);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mainActivity.refreshData();
            }
        }, 200);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.english:
                // The language cannot be changed while RealTimeFragment is recording.
                if(RealTimeFragment.isRecording()){
                    ToastUtils.showShortToast(context,R.string.bytime);}else{
                    LanguageDialog langDia = new LanguageDialog(context,this,namevalue.getText().toString());
                    langDia.show();
                }
                break;
            case R.id.resetdata:
                showAlert(R.string.delhc,R.string.delhc2);
                break;

        }
    }


    /**
     * context and mainActivity must be set before initViews, which uses context for StorageUtils
     * and the switch listener.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, null);
        context = getActivity();
        mainActivity = (MainActivity)context;
        initViews();
        return rootView;
    }


}
