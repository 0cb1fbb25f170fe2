package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Makes the executors single downloads run on.
 */
class ExecutorFactory {

    /**
     * Runs its tasks one after another on one thread, which ends when the queue has been empty
     * for a second, so the executor needs no shutdown.
     */
    static ThreadPoolExecutor create() {
        return new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }
}
