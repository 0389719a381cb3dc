/*
 * Shows a bitmap in a centered dialog two thirds of the screen wide, which closes itself 2.5
 * seconds after creation; a touch outside also closes it. The context must be an Activity, since
 * it is cast to one to read the display width.
 */
package app.dialog;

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

//自动关闭的图片对话框
public class ImageDialog extends Dialog {
	private Context context;
    private Bitmap bitmap;
    private ImageView imageView;

	public ImageDialog(Context context,Bitmap bitmap){
        super(context, R.style.BaseDialog);
		this.context = context;
        this.bitmap = bitmap;
	}


	@Override
    public void onContentChanged() {
        super.onContentChanged();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Integer division comes first: a 1080-pixel-wide display gives 1080 / 3 * 2 = 720.
        params.width = (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 3) * 2;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.CENTER);
	}
	

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {    
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.image_dialog);
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        
        attr.width = (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 3) * 2;
        attr.gravity = Gravity.CENTER;
        getWindow().setAttributes(attr);

        imageView = findViewById(R.id.img_msg);
        imageView.setImageBitmap(bitmap);

        // The Timer runs the task on its own background thread; cancelling it inside the task ends
        // that thread after the single run.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                dismiss();
                timer.cancel();
            }
        };

        timer.schedule(task, 2500);

    }
}
