/*
 * Construct the pool, optionally set the table and name, then call start before submit, shutdown
 * or isTerminated. Those three use the executor that start creates, which is null until then.
 * shutdown stops new submissions and lets queued tasks finish. close calls shutdownNow, which
 * interrupts running tasks and drops queued ones.
 */
package kd.bos.xdb.service.action.parallel;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.xdb.service.ShardTaskConfig;

/**
 * Thread pool of one sharding move of a table: threads are named by the set name and the table,
 * sized by ShardTaskConfig's moving parallel threads unless given; closing shuts it down.
 */
public class ShardThreadPool implements AutoCloseable {

    private final int coreSize;
    private final int maxSize;
    private String table;
    private String name = "XDB-ShardThread-";
    private ExecutorService executor;

    public ShardThreadPool() {
        this(ShardTaskConfig.getMovingParallelThreads(), ShardTaskConfig.getMovingParallelThreads());
    }

    public ShardThreadPool(int coreSize, int maxSize) {
        // The core size is at least 1 and the max is at least the core. For example, (0, 0)
        // becomes 1 and 1, and (4, 2) becomes 4 and 4.
        this.coreSize = Math.max(1, coreSize);
        this.maxSize = Math.max(this.coreSize, maxSize);
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void start() {
        AtomicInteger seq = new AtomicInteger();
        // The prefix is read once at start, so setTable or setName after start has no effect. With
        // the default name and table "t_a", the threads are named "XDB-ShardThread-t_a-1", "-2",
        // and so on.
        String prefix = name + (table == null ? "" : table + "-");
        // With an unbounded queue, ThreadPoolExecutor never grows past coreSize, so extra tasks
        // wait in the queue instead. The threads are daemons and do not keep the JVM alive.
        executor = new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, prefix + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    public void shutdown() {
        executor.shutdown();
    }

    public boolean isTerminated() {
        return executor.isTerminated();
    }

    @Override
    public void close() {
        // Closing before start, or closing twice, does no harm.
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
