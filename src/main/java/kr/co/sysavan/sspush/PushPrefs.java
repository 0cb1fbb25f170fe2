/*
 * Provides synchronized accessors over the SharedPreferences file named kr.co.sysavan.sspush,
 * which holds the last push id, device tokens, registration fields and the dirty flag. The put
 * methods write only when the value differs from what is stored and report whether they wrote.
 * They use apply, so the disk write happens asynchronously.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.SharedPreferences;

class PushPrefs {
    static synchronized int getInt(Context context, String key, int defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("kr.co.sysavan.sspush", Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    static synchronized String getString(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("kr.co.sysavan.sspush", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    static synchronized boolean putStringIfChanged(Context context, String key, String value) {
        boolean changed = false;

        SharedPreferences prefs = context.getSharedPreferences("kr.co.sysavan.sspush", Context.MODE_PRIVATE);
        // The default NOT plus value is longer than value and never equal to it, so a missing key
        // counts as a change. For example, abc reads back NOTabc when absent and is written.
        String stored = prefs.getString(key, "NOT" + value);
        if (!stored.equals(value)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
            changed = true;
        }

        return changed;
    }

    static synchronized boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("kr.co.sysavan.sspush", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }

    static synchronized boolean putIntIfChanged(Context context, String key, int value) {
        boolean changed = false;

        SharedPreferences prefs = context.getSharedPreferences("kr.co.sysavan.sspush", Context.MODE_PRIVATE);
        // value + 1 differs from value for every int, wrapping to Integer.MIN_VALUE at
        // Integer.MAX_VALUE, so an absent key triggers a write.
        int stored = prefs.getInt(key, value + 1);
        if (stored != value) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.apply();
            changed = true;
        }

        return changed;
    }

    static synchronized boolean putBooleanIfChanged(Context context, String key, boolean value) {
        boolean changed = false;

        SharedPreferences prefs = context.getSharedPreferences("kr.co.sysavan.sspush", Context.MODE_PRIVATE);
        // Defaulting to the opposite value makes an absent key count as changed.
        boolean stored = prefs.getBoolean(key, !value);
        if (stored != value) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
            changed = true;
        }

        return changed;
    }
}
