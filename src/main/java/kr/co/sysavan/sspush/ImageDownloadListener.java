/*
 * Carries everything PushNotifier.handlePush prepared for an image push across an asynchronous
 * download: the downloader, the cache file, the notification builder, the message, id, context and
 * target activity. When the download ends, it starts a BigPictureTask on PushConfig.executor,
 * which reads the bytes from this same downloader and later shows the notification.
 */
package kr.co.sysavan.sspush;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.io.File;

import kr.co.sysavan.sspatcher.FileDownloader;

final class ImageDownloadListener implements FileDownloader.DownloadListener {
    final FileDownloader downloader;
    final File file;
    final NotificationCompat.Builder builder;
    final PushMessage message;
    final int notificationId;
    final Context context;
    final String targetActivity;

    ImageDownloadListener(FileDownloader downloader, File file, NotificationCompat.Builder builder, PushMessage msg, int id, Context context, String targetActivity) {
        this.downloader = downloader;
        this.file = file;
        this.builder = builder;
        this.message = msg;
        this.notificationId = id;
        this.context = context;
        this.targetActivity = targetActivity;
    }

    @Override
    public void onDownloaded(int responseCode, Boolean bodyValid, Boolean bodyTruncated) {
        new BigPictureTask(this, bodyValid, responseCode).executeOnExecutor(PushConfig.executor);
    }
}
