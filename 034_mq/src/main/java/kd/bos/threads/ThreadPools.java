package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * Creates the platform's named thread pools (threads "NAME-N", daemon) whose tasks run as units of
 * work (a cached pool's in the submitter's RequestContext), and runs one-off tasks on a thread of their own. A cached pool keeps its core threads and
 * grows to its maximum; past that a task runs on the caller's thread.
 */
public class ThreadPools {
    private static final AtomicInteger onceCount = new AtomicInteger();

    private ThreadPools() {
    }

    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, Math.max(coreSize, maxSize), 60, TimeUnit.SECONDS,
                new SynchronousQueue<>(), threadFactory(name), new ThreadPoolExecutor.CallerRunsPolicy()) {
            @Override
            public void execute(Runnable command) {
                // the task runs in the submitter's request context (tenant, account)
                RequestContext rc = RequestContext.get();
                super.execute(() -> {
                    RequestContext before = RequestContext.get();
                    RequestContext.set(rc);
                    try {
                        command.run();
                    } finally {
                        RequestContext.set(before);
                    }
                });
            }
        };
        return ThreadLifeCycleManager.wrapExecutorService(executor);
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return newCachedExecutorService(name, coreSize, maxSize)::execute;
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ExecutorService executor = new ThreadPoolExecutor(size, size, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), threadFactory(name));
        return ThreadLifeCycleManager.wrapExecutorService(executor)::execute;
    }

    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(ThreadLifeCycleManager.wrapRunnable(task), name + "-" + onceCount.incrementAndGet());
        thread.setDaemon(true);
        thread.start();
    }

    private static ThreadFactory threadFactory(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
