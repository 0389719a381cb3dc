package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tracks the screen for TalvefenService: off after SCREEN_OFF, on again after SCREEN_ON or USER_PRESENT.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    private boolean screenOff = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            screenOff = true;
        } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
            screenOff = false;
        }
    }

    public boolean isScreenOff() {
        return screenOff;
    }
}
