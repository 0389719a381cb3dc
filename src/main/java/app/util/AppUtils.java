/*
 * Static helpers used across the app: choosing and storing the language, starting and stopping the
 * background service, converting between dp and pixels, reading the channel, one shared loading
 * dialog, WebView setup, input checks, and local broadcasts that carry a command, a state and
 * data. State that outlives a call sits in static fields: the cached preferences, the last click
 * time and the loading dialog, so showLoadingDialog must run before dismissLoadingDialog. Several
 * methods build on others: getChannelCode reads getChannel, isAlternateLayout combines isTablet
 * with getScreenDimension, and both language methods start from getLanguageTag.
 */
package app.util;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvefen.app.R;
import com.talvefen.app.db.LocalData;
import com.talvefen.app.service.TalvefenService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.litepal.crud.DataSupport;

import app.manager.AppManager;

public class AppUtils {
    /**
     * Filled on the first setLanguage call and reused by every later call.
     */
    private static SharedPreferences preferences;

    /**
     * Epoch milliseconds of the previous isNotFastClick call; it is zero until that first call, so
     * the first call passes.
     */
    private static long lastClickTime;

    public static void setLanguage(Context context,String defVal) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // A stored value wins over defVal; with nothing stored and a null default, the method
        // returns before the configuration is touched.
        String val = preferences.getString("language", defVal);

        if (val == null)
        {
            return;
        }
        Locale locale = null;
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();


        // Locale.setDefault gets a locale built from the tag that getLanguageTag derives from the
        // current default, while the resources get the fixed simplified Chinese or English locale.
        if (val.equals("简体中文"))
        {
            locale = new Locale(AppUtils.getLanguageTag());
            Locale.setDefault(locale);
            config.locale = Locale.SIMPLIFIED_CHINESE;
        }
        else if (val.equals("English"))
        {
            locale = new Locale(AppUtils.getLanguageTag());
            Locale.setDefault(locale);
            config.locale = Locale.ENGLISH;
        }

        // Runs for any non-null value; an unrecognised name leaves the locale as it was and only
        // reapplies the current configuration.
        resources.updateConfiguration(config, dm);
    }

    public static void startAppService(Context context) {
        Intent service = new Intent(context, TalvefenService.class);
        context.startService(service);
    }

    public static void stopMainService(Context context) {
        Intent service = new Intent(context, TalvefenService.class);
        context.stopService(service);
    }

    public static void exitApp(Context context) {
        // The service is stopped before the app manager closes the app.
        stopMainService(context);
        AppManager.getInstance().appExit(context);
    }

    public static int dpIntToPx(final Context context, final int val) {
        // Rounds to nearest with Math.round: 3 dp at density 1.5 is 4.5, which becomes 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, context.getResources().getDisplayMetrics()));
    }

    public static int dpToPx(final Context context, final float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 and then truncating rounds positive values: 10 dp at density 2.625 is 26.25 +
        // 0.5 = 26.75, giving 26. Negative values move toward zero, so -1.2 + 0.5 = -0.7 gives 0.
        return (int) (dpValue * scale + 0.5f);
    }

    public static String getChannel(final Context context) {
        String channel = "";
        try {
            PackageManager manager = context.getPackageManager();
            if (null != manager) {
                // Reads the channel entry from the application's manifest meta-data.
                ApplicationInfo applicationInfo = manager.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                if (null != applicationInfo && null != applicationInfo.metaData) {
                    // Appending to "" turns a missing entry, which getString returns as null, into
                    // the text "null"; a missing package or meta-data bundle leaves "".
                    channel += applicationInfo.metaData.getString("UMENG_CHANNEL");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return channel;
    }

    public static int getChannelCode(final Context context) {
        String channel = getChannel( context);
        int code = 0;
        // Strings match case-sensitively; any other value, "" and "null" included, gives 0.
        switch (channel) {
            case "Talvefen":
                code = 1;
                break;
            case "HuaWei":
                code = 2;
                break;
            case "baidu":
                code = 3;
                break;
        }
        return code;
    }

    public static String getCurrentTime() {
        // Formats with the default locale and time zone.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new java.util.Date(System.currentTimeMillis());
        return sDateFormat.format(date);
    }

    /**
     * One shared dialog: showLoadingDialog creates it and dismissLoadingDialog clears it, so at
     * most one loading dialog exists at a time.
     */
    public static Dialog loadingDialog;

    public static void dismissLoadingDialog() {
        // Must follow showLoadingDialog, because with no dialog the dismiss call is made on null.
        // Clearing the field lets the next show build a new dialog.
        loadingDialog.dismiss();
        loadingDialog = null;
    }

    public static boolean isLoadingShowing() {
        // Reports whether a dialog object exists, not whether it is on screen.
        return loadingDialog != null;
    }

    /**
     * Returns the bare language code unless the lowercased country matches one of the tested
     * pairs: zh_CN gives "zh-CN", zh_HK gives "zh" and fr_FR gives "fr".
     */
    public static String getLanguageTag() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry().toLowerCase();
        if ("zh" .equals(language)) {
            if ("cn" .equals(country)) {
                language = "zh-CN";
            } else if ("tw" .equals(country)) {
                language = "zh-TW";
            }
        } else if ("pt" .equals(language)) {
            if ("br" .equals(country)) {
                language = "pt-BR";
            } else if ("pt" .equals(country)) {
                language = "pt-PT";
            }
        } else if ("en" .equals(language)) {
            // For English the country is compared with "en" and "pt", so en_US yields plain "en",
            // which saveLanguageSetting also accepts.
            if ("en" .equals(country)) {
                language = "en-rUS";
            } else if ("pt" .equals(country)) {
                language = "en-rUK";
            }
        }
        return language;
    }

    /**
     * @param item 0 for width, otherwise height
     * @param type 0 for pixels, otherwise dp
     */
    public static int getScreenDimension(Context context, int item, int type) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads the default display's metrics through the window manager.
        wm.getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        int dimension = 0;
        if (item == 0) {
            if (type == 0) {
                dimension = metrics.widthPixels;
            } else {
                dimension = metrics.widthPixels;
            }
        } else {
            if (type == 0) {
                dimension = metrics.heightPixels;
            } else {
                dimension = metrics.heightPixels;
            }
        }
        // dp values divide pixels by density and truncate: 1080 px at density 2.625 is 411.4,
        // giving 411.
        if (type != 0) {
            dimension = (int) (dimension / density);
        }
        return dimension;
    }

    public static void setupWebView(Context context, WebView webView, String channel) {
        WebSettings webSettings = webView.getSettings();
        // JavaScript, DOM storage and script-opened windows are turned on, while file access from
        // the page and from file URLs is turned off further down.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND); // flash
        webSettings.setSupportMultipleWindows(true);// 多窗口
        webSettings.setSupportZoom(false);// 页面比例缩放
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);// 支持页面窗口缩放
        webSettings.setAppCacheEnabled(false); /// 不用Cache方式
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);   // no use cache
        webSettings.setLoadWithOverviewMode(true);// 网页自适应调整
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 自适应屏幕
        webSettings.setDomStorageEnabled(true); //  support dom storage api
        // Minimum font sizes of 1 and a text zoom of 100 percent stop the WebView from enlarging
        // small text or scaling the page's text.
        webSettings.setMinimumFontSize(1);
        webSettings.setMinimumLogicalFontSize(1);
        webSettings.setTextZoom(100);
        webSettings.setSavePassword(false);

        // Security
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // A channel argument of "2", compared without regard to case, undoes the earlier
        // multi-window setting and, on API 26 and above, turns off Safe Browsing.
        if ((channel != null) && (channel.equalsIgnoreCase("2"))) {
            webSettings.setSupportMultipleWindows(false);// 多窗口
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webSettings.setSafeBrowsingEnabled(false);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This mode exists from API 21; it blocks HTTP resources on HTTPS pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webSettings.setBlockNetworkImage(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        // A transparent background shows whatever is behind the view.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLongClickable(true);
        // Returning true marks each long press as handled, so the WebView's own long-press
        // behaviour, such as text selection, does not run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;// 不允许长按操作
            }
        });
    }

    // Returns true when at least one second has passed since the previous call.
    public static boolean isNotFastClick() {
        boolean flag = true;
        long currentClickTime = System.currentTimeMillis();
        System.out.println("***1:"+currentClickTime+"----"+lastClickTime+"===="+(currentClickTime - lastClickTime));
        if ((currentClickTime - lastClickTime) >= 1000) {
            flag = true;
        } else {
            flag = false;
        }
        // The stamp is updated on every call, whether it passed or not, so taps kept under a
        // second apart keep failing. After a pass at T, calls at T+600 and T+1300 fail (600 and
        // 700 ms gaps) and T+2400 passes (1100 ms).
        lastClickTime = currentClickTime;
        System.out.println("***2:"+currentClickTime+"----"+lastClickTime+"===="+(currentClickTime - lastClickTime));
        return flag;
    }

    public static boolean isSameIntegerList(List<Integer> firstList, List<Integer> secondList) {
        boolean flag = true;

        // Both lists must be non-null; order matters and a null element matches only null, so [1,
        // null] equals [1, null] but not [null, 1].
        if (firstList.size() != secondList.size()) {
            flag = false;
        } else {
            for (int i = 0; i < firstList.size(); i++) {
                Integer first = firstList.get(i);
                Integer second = secondList.get(i);
                if (first == null ? second != null : !first.equals(second)) {
                    flag = false;
                    break;
                }
            }
        }
        return flag;
    }

    public static boolean isValidText(String sName) {
        // matches() needs the whole string to fit the set of letters, digits and !@#$%^,&*()-+_;
        // the + quantifier rejects an empty string, and sName must not be null.
        String check = "^[a-zA-Z0-9!@#\\$%\\^,&\\*\\(\\)\\-\\+_]+";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(sName);
        return matcher.matches();
    }

    public static boolean isTablet(Context context) {
        // True for the large and xlarge screen size classes.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // A wide tablet, as the welcome screen tells it, shows buttons in place of folding panels.
    public static boolean isAlternateLayout(Context context) {
        // 414 is in dp because type 1 asks getScreenDimension for dp; a large screen 600 dp wide
        // qualifies.
        return isTablet(context) && getScreenDimension(context, 0, 1) > 414;
    }

    public static boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process named exactly as the package counts; if none matches, the result is
            // false.
            if (appProcess.processName.equals(context.getPackageName())) {
                // Visible importance counts as well as foreground importance.
                return (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
            }
        }
        return false;
    }

    public static boolean isNumeric(String str){
        if (str != null){
            // An optional minus, then digits, then an optional dot and more digits: "-3.5" and
            // "12." pass, while ".5", "+1" and "1e3" do not.
            String reg = "-?[0-9]+\\.?[0-9]*";
            return str.matches(reg);
        }
        return false;
    }

    public static boolean isNotNullOrEmpty(String text) {
        boolean result = true;
        // Null, "" and the literal text "null" all give false; a string of only spaces gives true.
        if ((text != null) && (!text.equals(""))) {
            if (text.equals("null"))
                result = false;
        } else {
            result = false;
        }
        return result;
    }

    public static void showLoadingDialog(Context context,String message){
        // The dialog is built only when none exists, so its message and context come from the
        // first call. A later call with another message keeps showing the first text until
        // dismissLoadingDialog clears the field.
        if(loadingDialog==null) {
            loadingDialog=new Dialog(context,R.style.loading_dialog);
            loadingDialog.setContentView(R.layout.dialog_loading);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            Window window = loadingDialog.getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                ((TextView) (window.findViewById(R.id.tvTitle))).setText(message);
            }
        }
        if(!loadingDialog.isShowing()){
            loadingDialog.show();
        }
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int pxToDp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // 100 px at density 3 is 33.3 + 0.5 = 33.8, giving 33.
        return (int) (pxValue / scale + 0.5f);
    }

    public static void saveLanguageSetting(Context context)
    {
        String sLang = "";
        LocalData localData=null;

        sLang = AppUtils.getLanguageTag();
        // A stored LocalData row must exist; the first one found is changed and saved.
        localData=DataSupport.findFirst(LocalData.class);

        if (sLang != null) {
            // Every tag first gets the simplified Chinese value. The English check below then
            // overrides it for "en", "en-rUS" and "en-rUK", so every other tag is saved as
            // Chinese.
            if (sLang.trim().equals("zh-CN") || sLang.trim().equals("zh-TW")) {
                localData.setLanguage("简体中文");
            } else {
                localData.setLanguage("简体中文");
            }

            if (sLang.equals("en") || (sLang.trim().equals("en-rUS") || sLang.trim().equals("en-rUK"))) {
                localData.setLanguage("English");
            }
            localData.save();
        }
    }

    // Sends the local broadcast once; it is dropped when no receiver for the action is registered.
    public static void sendBroadcastCommand(Context context, String action, int command, int state, String data)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        // Receivers read the extras under the keys COMMAND, STATE and DATA.
        intent.putExtra("COMMAND", command);
        intent.putExtra("STATE", state);
        intent.putExtra("DATA", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * These four wrappers fix the action to "Activity" or "Service" and pass "" when no data is
     * given.
     */
    public static void sendActivityCommand(Context context, int command, int state)
    {
        sendBroadcastCommand(context, "Activity", command, state, "");
    }

    public static void sendActivityCommandWithData(Context context, int command, int state, String data)
    {
        sendBroadcastCommand(context, "Activity", command, state, data);
    }

    public static void sendServiceCommand(Context context, int command, int state)
    {
        sendBroadcastCommand(context, "Service", command, state, "");
    }

    public static void sendServiceCommandWithData(Context context, int command, int state, String data)
    {
        sendBroadcastCommand(context, "Service", command, state, data);
    }

    /**
     *
     * @param in : input string
     * @param op : 1 for null-to-empty, 2 for null-to-zero
     */
    public static String normalizeString(String in, int op)
    {
        // A non-null input, or any op other than 1 or 2, returns in unchanged.
        String out = in; // no op
        if (in == null && op == 1) out = ""; // null-to-empty
        if (in == null && op == 2) out = "0"; // null-to-zero

        return out;
    }
}
