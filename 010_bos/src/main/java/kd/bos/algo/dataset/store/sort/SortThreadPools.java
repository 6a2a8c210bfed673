/*
 * Keeps one static thread pool shared by all sort mergers, sized from the configured core and
 * maximum sort thread counts. Each task is wrapped by ThreadLifeCycleManager before it is
 * submitted.
 */
package kd.bos.algo.dataset.store.sort;

import java.util.concurrent.ExecutorService;

import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.util.concurrent.AlgoExecutors;
import kd.bos.thread.ThreadLifeCycleManager;

public class SortThreadPools {
    private static int coreThreads = AlgoConfiguration.SORT_THREADPOOL_CORESIZE.getInt();
    private static int maxThreads = AlgoConfiguration.SORT_THREADPOOL_MAXSIZE.getInt();
    private static ExecutorService pools =
        AlgoExecutors.newCachedThreadPool(coreThreads, maxThreads, "Sort");

    public static void execute(Runnable r) {
        r = ThreadLifeCycleManager.wrapRunnable(r);
        pools.execute(r);
    }
}
