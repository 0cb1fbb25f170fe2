/*
 * Runs in the background after an image download ends. It decodes the downloaded bytes and saves
 * them to the listener's cache file. It then posts a BigPictureRunnable to PushConfig.handler so
 * the notification is shown off the executor thread; the bitmap is null when anything failed.
 */
package kr.co.sysavan.sspush;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import kr.co.sysavan.sspatcher.AppLog;
import kr.co.sysavan.sspatcher.FileStorage;
import kr.co.sysavan.sspatcher.LoadTask;

class BigPictureTask extends LoadTask.Task {
    final ImageDownloadListener listener;
    final Boolean success;
    final int responseCode;

    BigPictureTask(ImageDownloadListener listener, Boolean success, int responseCode) {
        this.listener = listener;
        this.success = success;
        this.responseCode = responseCode;
    }

    @Override
    protected void work() {
        Bitmap bitmap = null;
        // Only a valid body with HTTP 200 is used. If saving throws after decoding succeeded, the
        // bitmap is still shown but the file may not be cached.
        if (success && responseCode == 200) {
            byte[] bytes = listener.downloader.getBytes();
            try {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                FileStorage.save(listener.file, bytes);
            } catch (Throwable e) {
                AppLog.e(PushNotifier.TAG, "", e);
            }
        }

        PushConfig.handler.post(new BigPictureRunnable(this, bitmap));
    }
}
