/*
 * Shows a centered dialog with an editable name field prefilled from a CsvInfo file name, and
 * passes the edited name with the file's unchanged path to an OnConfirmListener when OK is
 * pressed. The constructor only stores its arguments and onCreate builds the views, so the
 * listener can be set at any time before OK is tapped. When a touch goes down outside the focused
 * EditText, the field loses focus and the soft keyboard is hidden. The context must be an
 * Activity, because both sizing methods cast it.
 */
package app.dialog;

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

/*
 * 文件名对话框
 */
public class FileNameDialog extends Dialog {

    private Context context;
    private String title;
    private EditText nameEdit;
    private TextView titleView;
    private TextView okButton;
    private OnConfirmListener listener;
    private CsvInfo csvInfo;

    public FileNameDialog(Context context, String title, CsvInfo csvInfo) {
        super(context, R.style.commonDialog);
        this.context = context;
        this.csvInfo = csvInfo;
        this.title = title;
    }

    /**
     * Returns true only when the focused view is an EditText and the raw screen point lies outside
     * its on-screen rectangle. The comparisons are strict, so a touch exactly on an edge counts as
     * outside. A null or non-EditText view returns false.
     */
    private boolean clearFocusIfOutside(View v, MotionEvent event) {
        boolean ret = false;

        if (v != null && v instanceof EditText) {
            int[] coords = {0, 0};
            v.getLocationOnScreen(coords);
            int x = coords[0];
            int y = coords[1];
            int left = x;
            int top = y;
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();

            final float eventX = event.getRawX();
            final float eventY = event.getRawY();

            if (!(eventX > left && eventX < right && eventY > top && eventY < bottom)) {
                v.clearFocus();
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN starts the focus check, and the down event still goes through normal
        // dispatch afterwards.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final View v = getCurrentFocus();
            if (clearFocusIfOutside(v, event)) {
                //隐藏软键盘
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // v cannot be null here, because clearFocusIfOutside returned true, which
                    // needs an EditText.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(event);
        }

        // Other events go to the window's views first, and fall back to the dialog's own
        // onTouchEvent when no view consumed them.
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // setContentView in onCreate triggers this callback, so onCreate replaces this two-thirds
        // width right after.
        params.width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 3 * 2;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_file_name);
        setCanceledOnTouchOutside(true);

        final WindowManager.LayoutParams params = getWindow().getAttributes();
        // The width is based on the shorter display side, and integer division runs before the
        // multiply: a 1000-pixel side gives 333, then 832.5, which is cast to 832.
        if (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() > ((Activity) context).getWindowManager().getDefaultDisplay().getHeight()) {
            params.width = (int) (((Activity) context).getWindowManager().getDefaultDisplay().getHeight() / 3 * 2.5);
        } else {
            params.width = (int) (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 3 * 2.5);
        }
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);

        nameEdit = findViewById(R.id.edit_name);
        titleView = findViewById(R.id.title_view);
        okButton = findViewById(R.id.ok_btn);

        titleView.setText(title);
        nameEdit.setText(csvInfo.getFileName());
        nameEdit.setSelection(nameEdit.getText().toString().length());

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameEdit.getText().toString();
                if (listener != null) {
                    // Only the name reflects the user's edit. The path always comes from the
                    // CsvInfo given at construction, and the dialog dismisses even with no
                    // listener.
                    listener.onConfirm(name, csvInfo.getFilePath());
                }
                dismiss();
            }
        });

    }

    public interface OnConfirmListener {
        void onConfirm(String name, String filePath);
    }
}
