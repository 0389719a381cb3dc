/*
 * Shows toasts centered on screen using the custom_toast_layout view in place of the default one;
 * the two resource-id methods load the text and delegate to showCustomToast.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvefen.app.R;

public class ToastUtils {


    public static void showShortToast(Context context, int msgId) {
        CharSequence msgText = context.getResources().getText(msgId);
        showCustomToast(context,msgText, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int msgId, int duration) {
        CharSequence msgText = context.getResources().getText(msgId);
        showCustomToast(context,msgText, duration);
    }

    public static void showCustomToast(Context context, CharSequence msg, int duration) {
        final Toast toast = Toast.makeText(context, msg, duration);
        //自定义提示的位置，居中显示
        toast.setGravity(Gravity.CENTER, 0, 0);
        View layout = LayoutInflater.from(context).inflate(R.layout.custom_toast_layout, null);
        TextView toastView = layout.findViewById(R.id.toast_text);
        // A null or empty message leaves whatever text the layout defines.
        if (!TextUtils.isEmpty(msg)) {
            toastView.setText(msg);
        }
        // setView replaces the view created by makeText, so the message appears only through
        // toastView.
        toast.setView(layout);
        toast.show();
    }


}
