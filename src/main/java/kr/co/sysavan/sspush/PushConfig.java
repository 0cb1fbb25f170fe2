/*
 * Holds process-wide push state: a handler on the main looper for posting back to the UI thread, a
 * named background thread pool and a debug switch. It also reads switches stored in PushPrefs and
 * gives each a default.
 */
package kr.co.sysavan.sspush;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import kr.co.sysavan.sspatcher.NamedThreadPool;

/**
 * Shared settings of the push library: the main-thread handler, the background executor and the
 * per-app switches kept in PushPrefs.
 */
public class PushConfig {
    public static final String TAG = "SSPush";

    static final Handler handler = new Handler(Looper.getMainLooper());
    static final Executor executor = new NamedThreadPool("sspush");

    /**
     * When true, notifications are posted even where patching is allowed.
     */
    public static boolean debug = false;

    /**
     * Active unless "app_active" was stored as false; an inactive app reports itself uninstalled.
     */
    static boolean isAppActive(Context context) {
        return PushPrefs.getBoolean(context, "app_active", true);
    }

    static boolean isPushDisabled(Context context) {
        // Defaults to false, so push stays on until the key is stored as true.
        return PushPrefs.getBoolean(context, "push_disabled", false);
    }

    static boolean isLargeIconEnabled(Context context) {
        // Defaults to true, so large icons are shown unless turned off.
        return PushPrefs.getBoolean(context, "large_icon_enabled", true);
    }

    /**
     * The activity class name a notification opens; empty means the launcher activity.
     */
    static String getNotificationActivity(Context context) {
        return PushPrefs.getString(context, "notification_activity");
    }

    static void cancelById(Context context, int id) {
        // The id must be the one the notification was posted with; without the service nothing is
        // cancelled.
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) {
            mgr.cancel(id);
        }
    }
}
