/*
 * Turns a received PushMessage into a posted Android notification. handlePush drops disabled,
 * duplicate and over-limit pushes, then sets the icons, defaults, tap intent and text. It picks a
 * style from imageUrl: big text when empty, a cached or downloaded picture for http addresses, and
 * an asset or content picture otherwise. The download path returns early and finishes through
 * ImageDownloadListener, BigPictureTask and BigPictureRunnable, which call back into setStyledText
 * and showNotification. Shared state lives in PushPrefs (last message id),
 * SSInterProcessDataProvider (history keys) and PrefsUtil (linked popup prefix).
 */
package kr.co.sysavan.sspush;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.sysavan.sspatcher.AppLog;
import kr.co.sysavan.sspatcher.FileDownloader;
import kr.co.sysavan.sspatcher.PrefsUtil;
import kr.co.sysavan.sspatcher.SSInterProcessDataProvider;
import kr.co.sysavan.sspatcher.SdkConfig;

import org.json.JSONArray;

public class PushNotifier {
    static final String TAG = PushConfig.TAG;

    /**
     * Opens an image from an asset address or any Uri the content resolver accepts, and decodes
     * it. Any failure, including a null uri, is logged and yields null, and an opened stream is
     * closed in the finally block.
     */
    private static Bitmap loadBitmap(Context context, String uri) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            if (uri.startsWith("file:///android_asset/")) {
                String path = uri.substring("file:///android_asset/".length());
                in = context.getAssets().open(path);
            } else {
                in = context.getContentResolver().openInputStream(Uri.parse(uri));
            }
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            AppLog.e(TAG, "", t);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        return bitmap;
    }

    /**
     * Gives the extension used in cached image file names. A dot in the host or an earlier path
     * segment is ignored, because the dot must come after the last slash.
     */
    private static String getFileExtension(String urlString) {
        String extension = "";
        int dotIndex = urlString.lastIndexOf('.');
        int slashIndex = urlString.lastIndexOf('/');

        // 확장자는 네 글자 이하일 때만 사용
        if (dotIndex != -1 && dotIndex > slashIndex && dotIndex + 2 + 4 > urlString.length()) {
            extension = urlString.substring(dotIndex + 1);
        }

        return extension;
    }

    /**
     * Posts only when PushConfig.debug is set or SdkConfig.isPatchAllowed is false. After posting,
     * it cancels the notification named by msg.cancelId and wakes the device briefly. It is called
     * both from handlePush and from BigPictureRunnable after a download.
     */
    protected static void showNotification(Notification notification, int id, Context context, String targetActivity, PushMessage msg) {
        if (!PushConfig.debug && SdkConfig.isPatchAllowed()) {
            return;
        }

        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) {
            mgr.notify(id, notification);
            cancelNotification(context, msg, targetActivity);
            acquireWakeLock(context, msg);
        }
    }

    /**
     * Entry point for one incoming push. It returns without showing anything when push is
     * disabled, msg is null, msg.id matches the last handled id, or shouldShow rejects the history
     * key.
     */
    public static void handlePush(Context context, final PushMessage msg, int id, Bundle inputBundle, final String targetActivity) {
        if (PushConfig.isPushDisabled(context)) {
            return;
        }

        if (null == msg) {
            return;
        }

        // 푸시 노티피케이션 중복 처리 방지
        String lastMsgId = PushPrefs.getString(context, "msg_id");
        // The id is compared case-insensitively with the last stored id, so a redelivered message
        // is dropped. Only the most recent id is kept, so an older duplicate arriving after
        // another push passes this check.
        if (!TextUtils.isEmpty(lastMsgId) && lastMsgId.equalsIgnoreCase(msg.id)) {
            return;
        } else {
            PushPrefs.putStringIfChanged(context, "msg_id", msg.id);
        }

        // History limiting applies only when the message has a key and a positive limit.
        // shouldShow also records the key, so this call writes shared state even when it returns
        // true.
        if (!TextUtils.isEmpty(msg.historyKey) && msg.historyLimit > 0) {
            if (!shouldShow(context, msg)) {
                return;
            }
        }

        String channelId = context.getString(R.string.sspush_default_notification_channel_id);

        final Notification notification;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // From Lollipop on, a separate small icon takes the status bar slot, and iconRes becomes
        // an optional large icon gated by PushConfig.isLargeIconEnabled. Without a small icon,
        // iconRes serves as both. Before Lollipop, only iconRes is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (msg.smallIconRes != -1 && msg.smallIconRes != 0) {
                if (PushConfig.isLargeIconEnabled(context)) {
                    Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), msg.iconRes);
                    if (largeIcon != null) {
                        builder.setLargeIcon(largeIcon);
                    }
                }
                builder.setSmallIcon(msg.smallIconRes);
                // msg.title is set only in this branch; a non-empty bigTitle further down replaces
                // it in every case.
                builder.setContentTitle(msg.title);
            } else {
                // 시스템 버전 '롤리팝' 이상인 경우 icon 이미지 사용
                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), msg.iconRes);
                if (largeIcon != null) {
                    builder.setLargeIcon(largeIcon);
                }
                builder.setSmallIcon(msg.iconRes);
            }
        } else {
            builder.setSmallIcon(msg.iconRes);
        }
        // DEFAULT_ALL includes vibration, which needs the VIBRATE permission, so without that
        // permission only sound and lights are requested.
        boolean vibrate = context.checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
        int defaults = vibrate ? Notification.DEFAULT_ALL : Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        builder.setDefaults(defaults);

        String activityClassName = PushConfig.getNotificationActivity(context);
        // The launcher activity's class name is the fallback when no notification activity is
        // configured or the configured class cannot be loaded.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setAction(Intent.ACTION_MAIN);
        String defaultActivityClassName = launchIntent.getComponent().getClassName();
        String className = TextUtils.isEmpty(activityClassName) ? defaultActivityClassName : activityClassName;
        Intent targetIntent = launchIntent;

        // 지정된 액티비티를 찾지 못하면 런처 액티비티 사용
        try {
            // If the configured class is missing, the launcher class is tried and className is
            // reset to it, so later calls receive the activity actually targeted. If even that
            // fails, the launcher intent itself is kept.
            targetIntent = new Intent(context, Class.forName(className));
        } catch (ClassNotFoundException e) {
            try {
                targetIntent = new Intent(context, Class.forName(defaultActivityClassName));
            } catch (ClassNotFoundException e2) {
                Log.e(TAG, "", e2);
            }
            className = defaultActivityClassName;
        }
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the activity instead of
        // stacking a new one. NEW_TASK is needed because context may not be an activity.
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                             | Intent.FLAG_ACTIVITY_NEW_TASK
                             | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (null != inputBundle) {
            targetIntent.putExtras(inputBundle);
        }

        // The expiry is 24*60*60*1000 = 86,400,000 ms after now, stored as a decimal string next
        // to the prefix.
        if (!TextUtils.isEmpty(msg.linkedPopupPrefix)) {
            PrefsUtil.putString(context, "sspatcher_linked_popup_event_id_prefix", msg.linkedPopupPrefix);
            PrefsUtil.putString(context, "sspatcher_linked_popup_expired_time", String.valueOf(System.currentTimeMillis() + 24 * 60 * 60 * 1000));
        }

        builder.setAutoCancel(true);

        if (!TextUtils.isEmpty(msg.bigTitle)) {
            builder.setContentTitle(msg.bigTitle);
        }

        builder.setContentText(msg.message);
        // Every push uses request code 0, so FLAG_CANCEL_CURRENT replaces any earlier matching
        // PendingIntent and a tap carries this push's extras. FLAG_IMMUTABLE keeps the receiver
        // from altering the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        if (TextUtils.isEmpty(msg.imageUrl)) {
            // 이미지 주소가 없으면 BigTextPush
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            if (!TextUtils.isEmpty(msg.bigTitle)) {
                style.setBigContentTitle(msg.bigTitle);
            }

            setStyledText(style, msg);

            notification = style.build();
        } else if (msg.imageUrl.startsWith("http")) {
            // 이미지 주소가 있으면 BigPicturePush
            File imageFile = cachedImageFile(context, msg.imageUrl);
            // A file cached by an earlier push of the same URL is shown at once. A file that fails
            // to decode is turned into an exception, so it is deleted and downloaded again below.
            if (imageFile.exists()) {
                // 캐시된 이미지가 있으면 바로 BigPicturePush
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    if (bitmap == null) {
                        throw new IOException("cannot decode " + imageFile);
                    }
                    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
                    if (!TextUtils.isEmpty(msg.bigTitle)) {
                        style.setBigContentTitle(msg.bigTitle);
                    }

                    setStyledText(style, msg);

                    notification = style.bigPicture(bitmap).build();

                    showNotification(notification, id, context, className, msg);
                    AppLog.i(TAG, "notify from cached image");
                    return;
                } catch (Throwable e) {
                    AppLog.e(TAG, "", e);
                    imageFile.delete();
                }
            }

            // 이미지를 다운로드한 뒤 BigPicturePush로 시도
            FileDownloader downloader = new FileDownloader(msg.imageUrl);
            // The listener keeps the builder, cache file and className so the notification can be
            // finished later. handlePush returns here, and showNotification runs from
            // BigPictureRunnable.
            downloader.setListener(new ImageDownloadListener(downloader, imageFile, builder, msg, id, context, className));
            downloader.executeOnExecutor(PushConfig.executor);
            return;
        } else {
            // Any other address, such as an asset or content Uri, is loaded synchronously. If it
            // cannot be decoded, the push falls back to the plain builder with no big style.
            Bitmap bitmap = loadBitmap(context, msg.imageUrl);
            if (bitmap != null) {
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
                if (!TextUtils.isEmpty(msg.bigTitle)) {
                    style.setBigContentTitle(msg.bigTitle);
                }
                setStyledText(style, msg);
                notification = style.bigPicture(bitmap).build();
            } else {
                notification = builder.build();
            }
        }

        showNotification(notification, id, context, className, msg);
    }

    /**
     * Removes an earlier notification when the message names one with a positive cancelId. Any
     * error is swallowed so it cannot undo the post that already happened.
     */
    protected static void cancelNotification(Context context, PushMessage msg, String classname) {
        try {
            if (msg.cancelId > 0) {
                PushConfig.cancelById(context, msg.cancelId);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * As activity lifecycle callbacks, it inspects the starting intent of each created activity. A
     * tap on a push that opened the app therefore still records the linked popup prefix.
     */
    static class PushIntentHandler implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                // SSPushHandled is written back into the intent after the first look, so a
                // recreated activity with the same intent skips it. The flag is set even when
                // parse returns false.
                boolean handled = intent.getBooleanExtra("SSPushHandled", false);
                if (extras != null && !handled) {
                    PushMessage msg = new PushMessage();
                    try {
                        boolean parsed = msg.parse(activity, extras);
                        if (parsed && !TextUtils.isEmpty(msg.linkedPopupPrefix)) {
                            Log.d(TAG, "Set LinkedPopupEventIdPrefix = " + msg.linkedPopupPrefix);
                            PrefsUtil.putString(activity, "sspatcher_linked_popup_event_id_prefix", msg.linkedPopupPrefix);
                            PrefsUtil.putString(activity, "sspatcher_linked_popup_expired_time", String.valueOf(System.currentTimeMillis() + 24 * 60 * 60 * 1000));
                        }

                        intent.putExtra("SSPushHandled", true);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Decides whether a keyed push may be shown and records its key. A key already in the stored
     * recent list suppresses the push outright. Otherwise every history entry's JSON array is
     * scanned, and the push is suppressed once matches reach the limit. The key is then appended,
     * and only the newest 20 keys are written back.
     */
    private static boolean shouldShow(Context context, PushMessage msg) {
        int limit = msg.historyLimit;
        if (limit <= 0) {
            limit = Integer.MAX_VALUE;
        }

        // The incoming key is lower-cased and trimmed, while stored keys are only lower-cased, so
        // matching ignores case.
        String key = msg.historyKey.toLowerCase(Locale.US).trim();

        boolean result = true;
        int count = 0;
        ArrayList<String> list = new ArrayList<String>();
        try {
            String keys = SSInterProcessDataProvider.getString(context, "sspush_history_log", "[]");
            JSONArray array = new JSONArray(keys);

            for (int i = 0; i < array.length(); i++) {
                String k = array.getString(i).toLowerCase(Locale.US);
                if (key.equals(k)) {
                    // Returning here skips both the history count and the write-back.
                    return false;
                }

                list.add(k);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        List<SSInterProcessDataProvider.HistoryEntry> historyLogs = SSInterProcessDataProvider.getHistory(context, "sspush_history_log");
        for (SSInterProcessDataProvider.HistoryEntry entry : historyLogs) {
            if (!result) {
                break;
            }
            try {
                JSONArray array = new JSONArray(entry.json);
                for (int i = 0; i < array.length(); i++) {
                    String k = array.getString(i).toLowerCase(Locale.US);
                    if (key.equals(k)) {
                        count += 1;
                        // Example: with limit 2 and the key present in two history entries, the
                        // second match makes count 2, sets result false, and ends both loops.
                        if (count >= limit) {
                            result = false;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }

        list.add(key);

        // The oldest keys sit at index 0, so with 21 keys after the append the first is removed,
        // leaving 20.
        while (list.size() > 20) {
            list.remove(0);
        }

        try {
            JSONArray json = new JSONArray(list);
            SSInterProcessDataProvider.putString(context, "sspush_history_log", json.toString());
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        return result;
    }

    /**
     * Maps a URL to a stable cache file name: the MD5 of the URL bytes as 32 lowercase hex digits,
     * prefixed with sspush_ and followed by the extension when one is found. For example, an
     * address ending a.png gives sspush_ plus 32 hex digits plus .png, so repeated pushes of one
     * URL reuse the file.
     */
    private static File cachedImageFile(Context context, String url) {
        String extension = getFileExtension(url);

        String fileName;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(url.getBytes());

            StringBuffer sb = new StringBuffer();
            for (byte b : hash) {
                // %02x on a Byte adds 256 to negative values, so each byte yields exactly two
                // digits.
                sb.append(String.format("%02x", b));
            }

            fileName = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this exception is rethrown unchecked rather
            // than handled.
            throw new IllegalStateException(e);
        }

        if (!TextUtils.isEmpty(extension)) {
            fileName += "." + extension;
        }
        fileName = "sspush_" + fileName;

        return new File(context.getCacheDir(), fileName).getAbsoluteFile();
    }

    /**
     * Wakes the device when a push is posted and holds a partial wake lock for 5000 ms. The
     * release is posted to PushConfig.handler whether or not acquiring worked; a null lock makes
     * that runnable do nothing.
     */
    protected static void acquireWakeLock(final Context context, final PushMessage msg) {
        PowerManager.WakeLock wl = null;
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName() + ":sspush");
            if (wl != null) {
                try {
                    wl.acquire();
                } catch (SecurityException e) {
                    AppLog.e(TAG, "WAKE_LOCK permission missed", e);
                    wl = null;
                } catch (Throwable t) {
                    AppLog.e(TAG, "WAKE_LOCK exception", t);
                    if (wl != null) {
                        try {
                            wl.release();
                        } catch (Throwable ignored) {
                        }
                        wl = null;
                    }
                }
            }
        }
        final PowerManager.WakeLock lockToRelease = wl;
        PushConfig.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (lockToRelease != null) {
                        lockToRelease.release();
                    }
                } catch (Throwable ignored) {
                }
            }
        }, 5000);
    }

    /**
     * Puts the message body into the expanded view: bigText for the big-text style, summary text
     * for the big-picture style, and other styles unchanged. With msg.html set, the body is parsed
     * as HTML, in compact mode from Android N where that overload exists.
     */
    static void setStyledText(NotificationCompat.Style style, PushMessage msg) {
        if (style instanceof NotificationCompat.BigTextStyle) {
            NotificationCompat.BigTextStyle bigTextStyle = (NotificationCompat.BigTextStyle) style;
            CharSequence text;
            if (msg.html) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    text = Html.fromHtml(msg.message, Html.FROM_HTML_MODE_COMPACT);
                } else {
                    text = Html.fromHtml(msg.message);
                }
            } else {
                text = msg.message;
            }
            bigTextStyle.bigText(text);
        } else if (style instanceof NotificationCompat.BigPictureStyle) {
            NotificationCompat.BigPictureStyle bigPictureStyle = (NotificationCompat.BigPictureStyle) style;
            CharSequence text;
            if (msg.html) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    text = Html.fromHtml(msg.message, Html.FROM_HTML_MODE_COMPACT);
                } else {
                    text = Html.fromHtml(msg.message);
                }
            } else {
                text = msg.message;
            }
            bigPictureStyle.setSummaryText(text);
        }
    }
}
