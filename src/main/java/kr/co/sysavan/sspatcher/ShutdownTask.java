/*
 * Posted after the last download; it shuts down the download executor only when a dedicated pool
 * was used.
 */
package kr.co.sysavan.sspatcher;

class ShutdownTask implements Runnable {
    final DownloadCallback callback;

    ShutdownTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (this.callback.useThreadPool) {
            this.callback.executor.shutdown();
        }
    }
}
