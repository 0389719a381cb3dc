/*
 * Base for dialogs whose layout is set in the constructor: setDialogLayout inflates it, makes the
 * window wrap its content and centres it, then calls the subclass's setupViews. Because this runs
 * inside the super constructor, setupViews sees subclass fields before their initializers have
 * run.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import com.talvefen.app.R;

public abstract class BaseDialog extends Dialog {
    private Context context;

    public BaseDialog(Context context, int layout) {
        super(context, R.style.BaseDialog);
        this.context = context;
        setDialogLayout(layout);
    }

    public abstract void setupViews();

    public void close() {
        dismiss();
    }

    public void setDialogLayout(int layout) {
        setContentView(layout);
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams attr = getWindow().getAttributes();

        attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attr.gravity = Gravity.CENTER;
        getWindow().setAttributes(attr);
        setupViews();
        // A context that is not an Activity gets a system alert window type.
        if (!(context instanceof Activity)) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
    }

}
