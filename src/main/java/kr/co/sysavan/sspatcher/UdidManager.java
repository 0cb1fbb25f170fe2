/*
 * Resolves one device identifier per process and keeps it in a static cache. getUdid reads an
 * internal file and, when configuration resources allow it, an external file, then keeps the first
 * value that passes isValidUdid. If neither file holds a valid value, fetchOrGenerateUdid asks
 * another app through SSInterProcessDataProvider and otherwise creates a random UUID. getUdid then
 * writes the value to any enabled store that lacks it and publishes it through the provider.
 * syncUdidToProvider republishes the cached or internal value when the provider is empty, and both
 * entry points lock on the class.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.UUID;
import java.util.regex.Pattern;

public class UdidManager {
    /**
     * Accepts only strings of at least four ASCII letters, digits or hyphens, so a UUID string
     * from UUID.randomUUID passes; the reluctant "?" has no effect under matches().
     */
    private static Pattern udidPattern = Pattern.compile("^[0-9A-Za-z-]{4,}?$");
    /**
     * Set once by getUdid and returned by every later call in the process without touching
     * storage.
     */
    private static String cachedUdid;

    public synchronized static String getUdid(Context context) {
        AppContextHolder.init(context);

        if(!TextUtils.isEmpty(cachedUdid)) {
            return cachedUdid;
        }

        // Internal starts as true so a newly chosen or external value is written internally,
        // unless the internal file already held a valid one.
        boolean needToSaveInInternal = true;
        boolean needToSaveInExternal = false;
        try {
            // Any failed resource lookup leaves external storage off.
            needToSaveInExternal = context.getResources().getBoolean(BoolResources.sspatcher_ssudid_use_external_force);
            if(!needToSaveInExternal) {
                // This second flag only counts on API levels below 23 (M).
                needToSaveInExternal = context.getResources().getBoolean(BoolResources.sspatcher_ssudid_use_external_under_android_m) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
            }
        } catch (Exception e) {
            AppLog.debug("sspatcher_ssudid", "", e);
        }
        AppLog.info("sspatcher_ssudid", "Use external storage for saving SSUDID : " + needToSaveInExternal);

        File internalDirectory = FileStorage.getInternalDirectory("examplecorp/.common");
        File internalUdid = new File(internalDirectory, "sspatcheruid");
        File externalDirectory = FileStorage.getExternalDirectory("examplecorp/.common");
        File externalUdid = new File(externalDirectory, "sspatcheruidnew");

        String internalUdidString = FileStorage.readString(internalUdid);
        String externalUdidString = null;

        // With external use off, externalUdidString stays null and can never be chosen.
        if(needToSaveInExternal) {
            externalUdidString = FileStorage.readString(externalUdid);
        }

        String udid = "";

        if(isValidUdid(internalUdidString)) {
            udid = internalUdidString;

            // Any non-empty external text, even invalid text, stops a rewrite, so only a missing
            // or empty external file gets a copy of the internal value.
            if(!TextUtils.isEmpty(externalUdidString)) {
                needToSaveInExternal = false;
            }
            needToSaveInInternal = false;
        }
        else if(isValidUdid(externalUdidString)) {
            udid = externalUdidString;
            needToSaveInExternal = false;
        }
        else {
            // Neither store is valid, so every enabled store gets the fetched or generated value.
            udid = fetchOrGenerateUdid(context);
        }

        // Choose to save
        if(needToSaveInInternal) {
            internalDirectory.mkdirs();
            if(!FileStorage.writeString(internalUdid, udid)) {
                Log.e("sspatcher_ssudid", "It's failed to write UDID in internal storage");
            }
        }
        if(needToSaveInExternal) {
            externalDirectory.mkdirs();
            if(!FileStorage.writeString(externalUdid, udid)) {
                Log.e("sspatcher_ssudid", "It's failed to write UDID in external storage");
            }
        }

        // Cached even if the writes failed, so the process keeps one stable value.
        cachedUdid = udid;

        // Share SSUDID with other apps through SSInterProcessDataProvider.
        SSInterProcessDataProvider.putString(context, "SSUDID.ssudid", cachedUdid);

        AppLog.info("sspatcher_ssudid", "UDID : " + udid + " " + internalUdidString + " " + externalUdidString);
        return udid;
    }

    /**
     * Null or empty input returns false before the pattern is tried.
     */
    static boolean isValidUdid(String udid) {
        if(TextUtils.isEmpty(udid)) {
            return false;
        }

        try {
            return udidPattern.matcher(udid).matches();
        }
        catch (Exception e) {
            AppLog.debug("sspatcher_ssudid", "", e);
            return false;
        }
    }

    private static String fetchOrGenerateUdid(Context context) {
        // Try to get udid from other app
        String udid = SSInterProcessDataProvider.findUdidFromOtherApp(context);
        AppLog.info("sspatcher_ssudid", "UDID from Other app : " + udid);

        if(TextUtils.isEmpty(udid)) {
            // No other app provided one, so create a new UDID.
            AppLog.info("sspatcher_ssudid", "UDID is generated by using UUID");
            udid = UUID.randomUUID().toString();
        }
        return udid;
    }

    /**
     * Only fills the provider when it has no value, preferring the cache over the internal file;
     * unlike getUdid it neither validates nor caches what it publishes.
     */
    static synchronized void syncUdidToProvider(Context context) {
        AppContextHolder.init(context);
        // If not synced, sync SSUDID to ssinterprocessdataprovider for other apps.
        if(TextUtils.isEmpty(SSInterProcessDataProvider.getString(context, "SSUDID.ssudid"))) {
            String udid = cachedUdid;
            if(TextUtils.isEmpty(udid)) {
                File internalDirectory = FileStorage.getInternalDirectory("examplecorp/.common");
                File internalUdid = new File(internalDirectory, "sspatcheruid");
                udid = FileStorage.readString(internalUdid);
            }

            // Save SSudid in ssinterprocessdataprovider
            if(!TextUtils.isEmpty(udid)) {
                SSInterProcessDataProvider.putString(context, "SSUDID.ssudid", udid);
            }
        }
    }
}
