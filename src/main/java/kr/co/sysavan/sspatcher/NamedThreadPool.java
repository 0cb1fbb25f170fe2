package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A one-thread executor whose thread carries the pool's name and priority. Tasks run in order;
 * the thread ends after 30 idle seconds and a new one starts with the next task.
 */
public class NamedThreadPool extends ThreadPoolExecutor {
    private final AtomicInteger threadCount = new AtomicInteger();
    private volatile int priority = Thread.NORM_PRIORITY;

    public NamedThreadPool(final String name) {
        super(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        allowCoreThreadTimeOut(true);
        setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name + "-" + threadCount.incrementAndGet());
                thread.setPriority(priority);
                return thread;
            }
        });
    }

    /**
     * A java.lang.Thread priority, applied to threads started from now on.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }
}
