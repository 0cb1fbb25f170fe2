/*
 * Finishes an image push on the handler thread that BigPictureTask posts to. With a decoded
 * bitmap, it wraps the listener's prepared builder in a big-picture style; without one, it builds
 * the plain builder. In both cases it hands the notification to PushNotifier.showNotification with
 * the listener's id, context, target activity and message.
 */
package kr.co.sysavan.sspush;

import android.app.Notification;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import kr.co.sysavan.sspatcher.AppLog;

class BigPictureRunnable implements Runnable {
    final BigPictureTask task;
    final Bitmap bitmap;

    BigPictureRunnable(BigPictureTask task, Bitmap bitmap) {
        this.task = task;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        Notification notification;
        ImageDownloadListener listener = task.listener;
        // A null bitmap means the download failed, returned a code other than 200, or could not be
        // decoded.
        if (bitmap != null) {
            AppLog.v(PushNotifier.TAG, "BigPicturePush Bitmap success");
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(listener.builder);
            if (!TextUtils.isEmpty(listener.message.bigTitle)) {
                style.setBigContentTitle(listener.message.bigTitle);
            }
            PushNotifier.setStyledText(style, listener.message);
            style.bigPicture(bitmap);
            notification = style.build();
        } else {
            AppLog.v(PushNotifier.TAG, "BigPicturePush Bitmap failed");
            notification = listener.builder.build();
        }

        PushNotifier.showNotification(notification, listener.notificationId, listener.context, listener.targetActivity, listener.message);
    }
}
