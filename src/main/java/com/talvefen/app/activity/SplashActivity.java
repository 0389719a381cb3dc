/*
 * Runs the launch flow. onCreate prepares the window and the app folders, starts the app service,
 * then calls checkAgreement. checkAgreement either waits for the agreement dialog to be confirmed
 * or goes straight to checkStoragePermission. Granting access, an ordinary denial, or an API level
 * below 23 all lead to startMainActivity. A denial with no further prompts instead shows a dialog
 * that offers the settings page or continuing. The storage request and its result handler share
 * request code 100, and onResume reapplies the saved language from LocalData.
 */
package com.talvefen.app.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.talvefen.app.R;
import com.talvefen.app.db.LocalData;
import com.talvefen.app.db.SetInfo;
import com.talvefen.app.db.UserInfo;
import com.talvefen.app.utils.StorageUtils;

import app.dialog.AgreementDialog;
import app.dialog.BaseDialog;
import app.util.AppUtils;

import org.litepal.crud.DataSupport;

/**
 * 系统启动
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SplashActivity extends BaseActivity {
    /**
     * Holds the permission-denied dialog so that its own button handlers can close it.
     */
    private BaseDialog loadingDialog;
    private Context context;

    //创建APP 设置界面的传递指定值
    private Intent createAppSettingsIntent() {
        // The two SDK branches together cover every level. Level 9 and up opens the app details
        // settings page for this package URI. Level 8 and below addresses the older
        // InstalledAppDetails screen by class name, with the package passed as an extra.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        return intent;
    }

    private void startMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        //FLAG_ACTIVITY_CLEAR_TOP 如果要所打开的Activity已经存在于当前任务中时，
        // 把它上面的那些Activity全部关闭掉，让它成为栈顶的Activity。
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//清理Activity
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back in MainActivity does not
        // return here.
        finish();
    }

    private void checkStoragePermission() {
        // Below API 23 storage access is granted at install time, so the app proceeds at once.
        // Request code 100 must match the check in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
            } else startMainActivity();
        } else startMainActivity();
    }

    private void checkAgreement() {
        int channelCode = AppUtils.getChannelCode(context);
        boolean isAlerted = UserInfo.getInstance().isAgreementAlert();
        // Only channel code 2 shows the agreement, and only while the stored alert flag is false.
        // In that branch, confirming the dialog is what moves on to the permission check.
        if (channelCode == 2) {
            boolean showAgreement = !isAlerted;
            if (showAgreement) {
                AgreementDialog agreementDialog = new AgreementDialog(context);
                agreementDialog.setConfirmListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        agreementDialog.dismiss();
                        checkStoragePermission();
                    }
                });
                agreementDialog.show();
            } else {
                checkStoragePermission();
            }

        } else {
            checkStoragePermission();
        }
    }


    //授权被拒绝之后的对话框
    private void showPermissionDeniedDialog(int tag) {
        loadingDialog = new BaseDialog(context, R.layout.dialog_permission) {

            @Override
            public void setupViews() {
                TextView title = findViewById(R.id.tv_permission_title);
                //确定、取消
                Button confirmButton = findViewById(R.id.btn_confirm);
                Button cancelButton = findViewById(R.id.btn_cancel);

                // tag is a string resource id, resolved by setText(int).
                title.setText(tag);
                confirmButton.setText(getString(R.string.go_to_set));
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirm only opens settings and leaves this activity open; the cancel
                        // button is the path that continues to MainActivity.
                        loadingDialog.close();
                        //跳转到App的设置界面。
                        Intent intent = createAppSettingsIntent();
                        startActivity(intent);
                    }
                });

                cancelButton.setText(R.string.cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadingDialog.close();
                        startMainActivity();
                    }
                });
            }
        };
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        //隐藏标题栏
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        //任务被带到前台时直接结束
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.setBackground(null);
        setContentView(R.layout.activity_splash);
        // Folders are created here and again once write access is granted, since on API 23 and up
        // this first call can run before permission exists.
        StorageUtils.getInstance(context).createAppDirs();//首先在进去的时候就创建文件夹

        AppUtils.startAppService(context);
        // checkAgreement can return before any dialog or permission result arrives, so the SetInfo
        // update below runs in every case. A synchronous finish() in startMainActivity does not
        // stop it either.
        checkAgreement();

        //初始化保存的背景值
        SetInfo setInfoBackground = DataSupport.findFirst(SetInfo.class);
        setInfoBackground.setReserve_1("off");
        String str_reserve_1 = AppUtils.normalizeString(DataSupport.findFirst(SetInfo.class).getReserve_1(), 1);
        if (!str_reserve_1.equals("")) {
            setInfoBackground.update(1L);//如果列表里有数据 就跟新第一条的数据
        } else {
            setInfoBackground.save();
        }
    }

    //授权结果的回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only one permission is requested, so index 0 is the only result. An interrupted
                // request delivers no result and counts as cancelled: the app goes on.
                if (grantResults.length == 0) {
                    startMainActivity();
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    //判断是第一次询问还是禁止询问
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        showPermissionDeniedDialog(R.string.write_external_title);
                    } else {
                        startMainActivity();
                    }
                } else {
                    StorageUtils.getInstance(context).createAppDirs();
                    startMainActivity();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //在这个调用App的语言
        LocalData localData = DataSupport.findFirst(LocalData.class);
        String s = localData.getLanguage();
        AppUtils.setLanguage(context, s);// 恢复上付退出时候的语言
    }
}
