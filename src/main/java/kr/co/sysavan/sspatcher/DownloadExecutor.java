package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the patch files' downloads four at a time. DownloadCallback shuts it down once every file
 * is done.
 */
class DownloadExecutor extends ThreadPoolExecutor {
    DownloadExecutor() {
        super(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }
}
