/*
 * Keeps string values in a private preferences file and serves them to other apps through query.
 * readFromOtherApps does the reverse: it finds every other provider that answers ACTION, asks each
 * one for the same key and collects the non-empty answers. getHistory wraps those answers as
 * HistoryEntry objects, and findUdidFromOtherApp keeps only the first. The serving side and the
 * reading side meet only through the URI layout: readFromOtherApps builds it and query parses it,
 * and its last path segment is the key.
 */
package kr.co.sysavan.sspatcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * String values this app shares with the maker's other apps. Each app keeps its own values and
 * serves them read-only as content://{package}.ssinterprocessdataprovider/{key}, one row with
 * a "value" column, or no row. The providers of the other apps are found by ACTION, which each
 * provider declares in an intent filter.
 */
public class SSInterProcessDataProvider extends ContentProvider {
    public static final String ACTION = "kr.co.sysavan.sspatcher.action.INTERPROCESS_DATA";
    private static final String AUTHORITY_SUFFIX = ".ssinterprocessdataprovider";
    private static final String PREFS_NAME = "ssinterprocessdata";
    private static final String COLUMN_VALUE = "value";
    private static final String TAG = "sspatcher";

    /**
     * A value another app holds for a key.
     */
    public static class HistoryEntry {
        /**
         * Holds the value exactly as the other app's provider returned it; nothing here parses it.
         */
        public String json;

        HistoryEntry(String json) {
            this.json = json;
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        // A null default lets query tell a missing key from a stored empty string.
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    /**
     * The values the other apps hold for the key, one entry per app that has one.
     */
    public static List<HistoryEntry> getHistory(Context context, String key) {
        List<HistoryEntry> entries = new ArrayList<>();
        // The order follows the package manager's list of providers, and apps with no value or an
        // empty one add nothing, so the list can be shorter than the number of apps found.
        for (String value : readFromOtherApps(context, key)) {
            entries.add(new HistoryEntry(value));
        }
        return entries;
    }

    /**
     * The SSUDID another app holds, or null when none does.
     */
    public static String findUdidFromOtherApp(Context context) {
        List<String> values = readFromOtherApps(context, "SSUDID.ssudid");
        // When several apps hold an SSUDID, the first provider listed wins.
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<String> readFromOtherApps(Context context, String key) {
        List<String> values = new ArrayList<>();
        List<ResolveInfo> providers = context.getPackageManager().queryIntentContentProviders(new Intent(ACTION), 0);

        for (ResolveInfo resolveInfo : providers) {
            ProviderInfo info = resolveInfo.providerInfo;
            // Skips this app's own provider, whose values are read locally, and any provider whose
            // authority lacks the suffix, so only providers that follow the naming scheme are
            // queried.
            if (context.getPackageName().equals(info.packageName) || !info.authority.endsWith(AUTHORITY_SUFFIX)) {
                continue;
            }

            // The key becomes the only path segment; appendPath encodes it and query on the other
            // side reads it back with getLastPathSegment.
            Uri uri = new Uri.Builder().scheme("content").authority(info.authority).appendPath(key).build();
            // Another app can be gone or refuse the query; its value is then skipped.
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // Column 0 is the only column query puts in its cursor, and only the first row
                    // counts.
                    String value = cursor.getString(0);
                    if (!TextUtils.isEmpty(value)) {
                        values.add(value);
                    }
                }
            } catch (Exception e) {
                AppLog.w(TAG, "cannot read " + uri, e);
            }
        }
        return values;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { COLUMN_VALUE });
        // Projection, selection and sort order are ignored; the cursor always has the single value
        // column and at most one row.
        String value = getString(getContext(), uri.getLastPathSegment());
        if (value != null) {
            cursor.addRow(new Object[] { value });
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Other apps only read; each app writes its own values through putString.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
