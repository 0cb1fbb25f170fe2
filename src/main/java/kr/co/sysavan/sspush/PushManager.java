/*
 * initialize gathers the locale, time zone, device id, app version and build details, and stores
 * each one through putStringIfChanged. If any of them changed, it marks the store dirty. It also
 * registers the push intent handler on the application once and, from Android O, creates the
 * default notification channel. Last, while the dirty flag is set, it asks PushSubscriber to send
 * a subscribe request.
 */
package kr.co.sysavan.sspush;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

import kr.co.sysavan.sspatcher.AppLog;
import kr.co.sysavan.sspatcher.UdidManager;

/**
 * Sets up push for the app: stores the device details the push server is told about, watches
 * launching intents for push extras and creates the notification channel.
 */
public class PushManager {
    /** The preference key of the device token the push service handed out. */
    static final String DEVICE_TOKEN_KEY = "device_token";

    /**
     * Guards the lifecycle callback registration so that repeated initialize calls do not add the
     * handler twice; the method is synchronized for the same reason.
     */
    private static boolean intentHandlerRegistered = false;

    /**
     * smallIconRes is the notification's small icon (0 for none: the app icon serves). When any
     * stored detail changed, the subscription is sent again; without a device token nothing is
     * sent.
     */
    public static synchronized void initialize(Context context, int smallIconRes) {
        // The application context is used so that the cast to Application below holds, whatever
        // context was passed in.
        Context appContext = context.getApplicationContext();

        String appVersion = "";
        try {
            appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.e(PushConfig.TAG, "", e);
        }

        Locale locale = Locale.getDefault();
        boolean changed = false;
        // |= runs every put and remembers whether any of them changed; a short-circuit || would
        // skip the later stores.
        changed |= PushPrefs.putStringIfChanged(appContext, "langugage", locale.getLanguage());
        changed |= PushPrefs.putStringIfChanged(appContext, "country", locale.getCountry());
        changed |= PushPrefs.putStringIfChanged(appContext, "timezone", TimeZone.getDefault().getID());
        changed |= PushPrefs.putStringIfChanged(appContext, "device_uid", UdidManager.getUdid(appContext));
        changed |= PushPrefs.putStringIfChanged(appContext, "app_version", appVersion);
        changed |= PushPrefs.putStringIfChanged(appContext, "device_name", Build.DEVICE);
        changed |= PushPrefs.putStringIfChanged(appContext, "device_model", Build.MODEL);
        changed |= PushPrefs.putStringIfChanged(appContext, "device_version", Build.VERSION.RELEASE);
        // The icon does not count toward changed, so a new icon alone does not resend the
        // subscription.
        PushPrefs.putIntIfChanged(appContext, "small_icon_res", smallIconRes);

        if (!intentHandlerRegistered) {
            ((Application) appContext).registerActivityLifecycleCallbacks(new PushNotifier.PushIntentHandler());
            intentHandlerRegistered = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    appContext.getString(R.string.sspush_default_notification_channel_id),
                    appContext.getString(R.string.sspush_default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(appContext.getString(R.string.sspush_default_notification_channel_desc));
            NotificationManager mgr = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel with an existing id updates its name and description, so
            // repeating this on every call keeps them current.
            mgr.createNotificationChannel(channel);
        }

        // The dirty flag stays set until the server accepts the details.
        if (changed) {
            PushPrefs.putBooleanIfChanged(appContext, "dirty", true);
        }
        // Checked even when nothing changed, so an earlier send that was not accepted is tried
        // again on the next initialize.
        if (PushPrefs.getBoolean(appContext, "dirty", false)) {
            PushSubscriber.sendToServer(appContext, "subscribe", DEVICE_TOKEN_KEY);
        }
    }
}
