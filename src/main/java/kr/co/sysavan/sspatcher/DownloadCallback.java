/*
 * Handles the result of one file download started by DownloadFilesTask. On HTTP 200 with a valid
 * body, it writes the bytes to the entry's local path and deletes that file again when its hash
 * does not match the expected checksum. It then counts the entry as done and reports progress
 * through the shared PatchManager. The callback that brings completedCount up to the list size
 * posts ShutdownTask to release the executor and moves the manager to StateEnd.
 */
package kr.co.sysavan.sspatcher;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

class DownloadCallback implements FileDownloader.DownloadListener {
    private static final String TAG = "sspatcher";

    final boolean useThreadPool;
    final ThreadPoolExecutor executor;
    final DownloadFilesTask task;
    final PatchManager.FileEntry entry;
    final FileDownloader downloader;

    DownloadCallback(DownloadFilesTask task, PatchManager.FileEntry fileEntry, FileDownloader downloader, boolean useThreadPool, ThreadPoolExecutor executor) {
        this.task = task;
        this.entry = fileEntry;
        this.downloader = downloader;
        this.useThreadPool = useThreadPool;
        this.executor = executor;
    }

    @Override
    public void onDownloaded(int status, Boolean bodyValid, Boolean bodyTruncated) {
        AppLog.d(TAG, "Result: " + status + " " + bodyValid + " " + bodyTruncated + " " + String.format("download file (%s,%s,%s)", this.entry.url, this.entry.localPath, this.entry.checksum));

        if (bodyValid && status == 200) {
            File outFile = FileStorage.fileFor(this.entry.localPath);
            FileStorage.writeBytes(outFile, this.downloader.getBytes());
            String hash = FileStorage.getHash(outFile);

            // The hash is compared ignoring case, and a null hash counts as a mismatch, so the
            // written file is removed.
            if (!(hash != null && hash.equalsIgnoreCase(this.entry.checksum))) {
                AppLog.d(TAG, String.format("download file but old. delete it (%s,%s,%s)", this.entry.url, this.entry.localPath, this.entry.checksum));
                outFile.delete();
            }
        }

        // Failed, rejected and successful downloads are all counted here, so every entry that
        // reports moves the count toward the end condition.
        this.task.manager.diffList.completedCount++;
        this.task.manager.updateProgress(this.task.manager.diffList.completedCount, this.task.manager.diffList.files.size());

        if (this.task.manager.progressListener != null) {
            this.task.manager.progressListener.onProgress(this.task.manager.diffList.completedCount, this.task.manager.diffList.files.size());
        }

        if (this.task.manager.diffList.completedCount >= this.task.manager.diffList.files.size()) {
            this.task.manager.handler.post(new ShutdownTask(this));
            AppLog.d(TAG, "download finish");
            this.task.manager.runState(PatchManager.UpdateState.StateEnd);
        }
    }
}
