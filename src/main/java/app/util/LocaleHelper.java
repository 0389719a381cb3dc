/*
 * Stores a chosen language code in the default shared preferences and returns a context whose
 * resources use that language. wrap reads the stored code, falling back to the given default, and
 * passes it to setLocale. setLocale stores the code again and then takes the API 19+ path or the
 * legacy path. Both paths also replace the JVM default locale.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    private static String getPersistedLanguage(Context context, String defaultLanguage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(SELECTED_LANGUAGE, defaultLanguage);
    }

    public static Context wrap(Context context, String defaultLanguage) {

        String language = getPersistedLanguage(context, defaultLanguage);

        return setLocale(context, language);
    }

    private static void persistLanguage(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SELECTED_LANGUAGE, language);
        // apply writes to disk in the background; reads in this process see the new value at once.
        editor.apply();
    }

    public static Context setLocale(Context context, String language) {
        persistLanguage(context, language);

        // From API 19 a new context is built; below that the given context's resources are changed
        // in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return updateLocaleApi19(context, language);
        } else {
            return updateLocaleLegacy(context, language);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static Context updateLocaleApi19(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        // The locale takes effect in the returned context, so callers must use it in place of the
        // one they passed in.
        return context.createConfigurationContext(config);
    }

    private static Context updateLocaleLegacy(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;

        // Updates the resources in place and hands back the same context.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }
}
