package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.talvefen.app.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Pictures of saved parameter sets: captures views and writes the joined picture as
 * getImageDir() + name + ".png".
 */
public class ImageUtil {

    public static String getImageDir(Context context) {
        return StorageUtils.getInstance(context).getAppDir() + "/Screenshots/";
    }

    /** The view as it is laid out now. */
    public static Bitmap captureLayout(Context context, View view) {
        return draw(view);
    }

    /** The whole content of a scroll view, not only its visible part. */
    public static Bitmap captureView(View view) {
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            return draw(((ViewGroup) view).getChildAt(0));
        }
        return draw(view);
    }

    /** Puts top above bottom and saves the result under name. */
    public static Bitmap composeImage(Context context, Bitmap top, Bitmap bottom, String name) {
        int topHeight = top == null ? 0 : top.getHeight();
        int width = Math.max(top == null ? 0 : top.getWidth(), bottom.getWidth());
        Bitmap bitmap = Bitmap.createBitmap(width, topHeight + bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (top != null) {
            canvas.drawBitmap(top, 0, 0, null);
        }
        canvas.drawBitmap(bottom, 0, topHeight, null);
        File dir = new File(getImageDir(context));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private static Bitmap draw(View view) {
        // A view that was never laid out has no size; it gets a 1x1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }
}
