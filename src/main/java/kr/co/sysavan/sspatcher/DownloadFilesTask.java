/*
 * Runs the download step of the update. It first deletes every path in deleteFiles, then walks the
 * file list. Entries whose local copy already hashes to the expected checksum are counted as done
 * here. Every other entry gets a FileDownloader whose DownloadCallback writes the result and
 * advances completedCount. Whichever side brings the count up to the list size moves PatchManager
 * to StateEnd.
 */
package kr.co.sysavan.sspatcher;

import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

class DownloadFilesTask implements Runnable {
    private static final String TAG = "sspatcher";

    final PatchManager manager;

    DownloadFilesTask(PatchManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        AppLog.d(TAG, String.format(Locale.US, "download list cnt(%d)", this.manager.diffList.files.size()));

        for (String filename: this.manager.diffList.deleteFiles) {
            AppLog.d(TAG, String.format("remove file(%s)", filename));
            File target = FileStorage.fileFor(filename);
            target.delete();
        }

        this.manager.updateProgress(0, this.manager.diffList.files.size());

        if (this.manager.progressListener != null) {
            this.manager.progressListener.onProgress(0, this.manager.diffList.files.size());
        }

        // A dedicated DownloadExecutor is used only when the manager allows a pool and the
        // platform is Ice Cream Sandwich or later; otherwise the executor comes from
        // ExecutorFactory. One executor is shared by all downloads of this run.
        boolean useThreadPool = this.manager.useThreadPool && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        ThreadPoolExecutor executor = useThreadPool ? new DownloadExecutor() : ExecutorFactory.create();

        for (PatchManager.FileEntry entry: this.manager.diffList.files) {
            File target = FileStorage.fileFor(entry.localPath);
            String hash = FileStorage.getHash(target);
            boolean downloadNeeded = false;

            // An empty hash goes straight to downloading without the delete step.
            if (!TextUtils.isEmpty(hash)) {
                if (hash.toLowerCase(Locale.US).equals(entry.checksum.toLowerCase(Locale.US))) {
                    AppLog.d(TAG, String.format("already downloaded(%s,%s,%s)", entry.url, entry.localPath, entry.checksum));
                    this.manager.diffList.completedCount++;
                    this.manager.updateProgress(this.manager.diffList.completedCount, this.manager.diffList.files.size());

                    if (this.manager.progressListener != null) {
                        this.manager.progressListener.onProgress(this.manager.diffList.completedCount, this.manager.diffList.files.size());
                    }
                } else {
                    // A copy with the wrong hash is removed before the download only when
                    // deleteOld is set; otherwise it stays until a successful download overwrites
                    // it.
                    if (entry.deleteOld) {
                        AppLog.d(TAG, String.format("old file. delete(%s,%s,%s)", entry.url, entry.localPath, entry.checksum));
                        FileStorage.fileFor(entry.localPath).delete();
                    }

                    downloadNeeded = true;
                }
            } else {
                downloadNeeded = true;

            }

            if (downloadNeeded) {
                FileDownloader downloader = new FileDownloader(entry.url);
                downloader.setListener(new DownloadCallback(this, entry, downloader, useThreadPool, executor));
                downloader.execute(executor);
            }
        }

        // With an empty list, or when every entry was already current, the count reaches the size
        // here and the run ends at once, because no callback will fire.
        if (this.manager.diffList.completedCount >= this.manager.diffList.files.size()) {
            AppLog.d(TAG, "download finish");
            this.manager.runState(PatchManager.UpdateState.StateEnd);
        }
    }
}
