/*
 * Shows an agreement prompt whose message contains one tappable span that opens
 * UseAgreementActivity; an outside touch or a key press cannot close it. onCreate sets the layout,
 * which triggers onContentChanged, and then runs initViews, so the width from initViews replaces
 * the earlier one. Agreeing stores a flag in UserInfo and hands control to the listener given to
 * setConfirmListener. Cancelling closes both the dialog and the host activity. The context must be
 * an Activity, since it is cast to one for the display size and for finish.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.talvefen.app.R;
import com.talvefen.app.activity.UseAgreementActivity;
import com.talvefen.app.db.LocalData;
import com.talvefen.app.db.UserInfo;
import app.util.AppUtils;

import org.litepal.crud.DataSupport;

/**
 * description：用户协议提示
 */
public class AgreementDialog extends Dialog implements View.OnClickListener {
    private TextView contentView;
    private Button agreeButton;
    private Button cancelButton;
    private OnClickListener confirmListener;
    private Context context;

    /**
     * Link style for the agreement phrase: a tap opens the agreement page, and drawing only sets
     * the text colour, because super.updateDrawState is not called and so the default link colour
     * and underline are not applied.
     */
    private class AgreementSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            openAgreementPage();

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#73C0FA"));

        }
    }

    public AgreementDialog(Context context) {
        super(context, R.style.BaseDialog);
        this.context = context;
    }

    private void initViews() {

        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams attr = getWindow().getAttributes();

        // Width is 2.5/3 of the shorter screen side, with integer division first: a 1080x1920
        // display gives 1080 / 3 = 360, then 2.5 * 360 = 900 pixels, and the same in landscape.
        if (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() >
                ((Activity) context).getWindowManager().getDefaultDisplay().getHeight()) {
            attr.width = (int) (2.5 * (((Activity) context).getWindowManager().getDefaultDisplay().getHeight() / 3));
        } else {
            attr.width = (int) (2.5 * (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 3));
        }

        attr.gravity = Gravity.CENTER;
        getWindow().setAttributes(attr);
        cancelButton = findViewById(R.id.button_cancel);
        agreeButton = findViewById(R.id.button_agree);
        contentView = findViewById(R.id.txt_msg);
        String message = context.getResources().getString(R.string.alert_agreement);
        // A transparent highlight keeps a tapped span from showing a coloured background.
        contentView.setHighlightColor(Color.parseColor("#00000000"));
        SpannableStringBuilder spannableString = new SpannableStringBuilder(message);
        String language = AppUtils.normalizeString(DataSupport.findFirst(LocalData.class).getLanguage(), 1);
        // The span offsets are fixed character positions inside alert_agreement for each language,
        // so editing that string means moving these offsets.
        if (language.equalsIgnoreCase("English")) {
            // setSpan needs the end offset within the text; for a shorter English text the method
            // returns here, before the text and the listeners below are set.
            if (message.length() < 216) {
                return;
            }
            spannableString.setSpan(new AgreementSpan(), 202, 216, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannableString.setSpan(new AgreementSpan(), 59, 65, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpan.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setText(spannableString);
        agreeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        setOnKeyListener(new DialogKeyListener());
    }

    /**
     * Returning true consumes every key, including Back, so the dialog closes only through its
     * buttons.
     */
    class DialogKeyListener implements OnKeyListener {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

            return true;
        }

    }

    private void openAgreementPage() {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, UseAgreementActivity.class);
        context.startActivity(intent);

    }


    public void setConfirmListener(OnClickListener listener) {
        this.confirmListener = listener;
    }

    /**
     * Agree does not dismiss the dialog itself, and the listener from setConfirmListener must
     * already be set, because it is called without a null check. Cancel dismisses the dialog
     * before finishing the host activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_agree:
                UserInfo userInfo = UserInfo.getInstance();
                userInfo.setIsAgreementAlert(true);
                confirmListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                break;
            case R.id.button_cancel:
                dismiss();
                ((Activity) context).finish();
                break;
            default:
                break;
        }

    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Runs during setContentView and sets 2/3 of the screen width (1080 gives 720); initViews
        // then overrides this width.
        params.width = (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 3) * 2;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement_dialog);
        initViews();
    }

}
