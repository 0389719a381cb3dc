/*
 * Reads and writes single string and int values in one private SharedPreferences file,
 * SHARED_PREFS_FILE, so every key shares one namespace across all callers. Each write uses commit,
 * which saves synchronously on the calling thread, and its success result is discarded.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtils {
	
	private static final String SHARED_PREFS_FILE = "SharedPrefsStrList";


    /**
     * Returns defaultVal when the key is absent.
     */
    public static String getStringPref(Context context, String prefKey, String defaultVal) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE);
        String val = pref.getString(prefKey, defaultVal);

        return val;

    }

    public static void putStringPref(Context context, String prefKey, String val) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(prefKey, val);
        ed.commit();
    }

    /**
     * Reading an int from a key stored as a string throws ClassCastException, so each key must
     * keep one type.
     */
    public static int getIntPref(Context context, String prefKey, int defaultVal) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE);
        int val = pref.getInt(prefKey, defaultVal);
        return val;
    }

    public static void putIntPref(Context context, String prefKey, int val) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(prefKey, val);
        ed.commit();
    }

    public static void removePref(Context context, String prefKey) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.remove(prefKey);
        ed.commit();
    }
    
}
