// LitePal stand-in (not the LitePal library): the Application base class whose context the
// stand-in's DataSupport and UserInfo use.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    private static Context sContext;

    public LitePalApplication() {
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }
}
