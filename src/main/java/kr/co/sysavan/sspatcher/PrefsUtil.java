/*
 * Reads and writes strings and reads a purchase flag in one private preferences file named by
 * PREFS_NAME. Every method opens that file through getPrefs, so all of them share the same store.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values and the purchase flag of the maker's libraries, kept in the app's "sspatcher"
 * shared preferences.
 */
public class PrefsUtil {
    private static final String PREFS_NAME = "sspatcher";
    private static final String KEY_PAID = "sspatcher_paid";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // getString right after sees the new value even before it is saved.
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    /**
     * The stored purchase flag; false unless a purchase has been recorded under it.
     */
    public static boolean isPaid(Context context) {
        return getPrefs(context).getBoolean(KEY_PAID, false);
    }
}
