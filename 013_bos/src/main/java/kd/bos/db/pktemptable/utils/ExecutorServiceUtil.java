/*
 * Builds fixed pools and single-thread scheduled pools. Their threads are daemons named after the
 * pool with a sequence starting at 1, such as PKTempTableAsyncDropService-1. Each task is wrapped
 * in PKTempTableRequestContextRunnable.
 */
package kd.bos.db.pktemptable.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.pktemptable.service.PKTempTableRequestContextRunnable;

/**
 * The daemon thread pools of the PK temp table services; their tasks run as units of work with an
 * operation context.
 */
public final class ExecutorServiceUtil {

    private ExecutorServiceUtil() {
    }

    public static ExecutorService newFixExecutorService(int threads, String name) {
        return Executors.newFixedThreadPool(threads, factory(name));
    }

    public static ScheduledExecutorService newSingleThreadScheduledExecutor(String name) {
        return Executors.newSingleThreadScheduledExecutor(factory(name));
    }

    private static ThreadFactory factory(String name) {
        // Each factory has its own counter, so numbering restarts for every pool; daemon threads
        // do not keep the JVM from exiting.
        AtomicInteger seq = new AtomicInteger();
        return r -> {
            Thread t = new Thread(new PKTempTableRequestContextRunnable(r), name + '-' + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
