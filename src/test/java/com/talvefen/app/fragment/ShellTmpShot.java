package com.talvefen.app.fragment;
import com.talvefen.app.R;

import static org.robolectric.Shadows.shadowOf;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import com.talvefen.app.activity.MainActivity;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellTmpShot {
    static void shot(android.app.Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/work/main/target-shell/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    @Test public void shots() throws Exception {
        com.talvefen.app.fragment.WelcomeFragmentTest.startService(NetworkInfo.State.DISCONNECTED);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        shot(a, "main_open");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(a, "main_closed");
        a.findViewById(R.id.btn_start);
        a.findViewById(R.id.slide_handle).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(R.id.tab_wifi).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(a, "main_wifi");
        app.util.AppUtils.showLoadingDialog(a, "Loading test");
        shadowOf(Looper.getMainLooper()).idle();
        View d = app.util.AppUtils.loadingDialog.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        d.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 300, 200); d.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/work/main/target-shell/loading.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        new com.talvefen.app.fragment.WelcomeFragmentTest().stopService();
    }
}
