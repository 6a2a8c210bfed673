/*
 * A fixed pool of daemon threads for the parallel jobs of one main table. setTable and setName
 * take effect only when called before start. start sizes the pool from configuration and registers
 * a pause listener for the table. submit wraps each job so that it runs under the submitter's
 * RequestContext. close removes the listener and shuts the pool down.
 */
package kd.bos.archive.service.parallel;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.archive.ArchiveTaskRuntime;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.context.RequestContext;

/**
 * The threads (archive.parallel.threads) that move the tables of one main table in parallel. Each
 * job runs under the request context of the thread that submitted it; a pause of the main table's
 * task interrupts the running jobs.
 */
public class ArchiveThreadPool implements AutoCloseable {

    private String table;
    private String name = "ARCHIVE-ParallelThread-";
    private ExecutorService es;
    /**
     * On a pause (true), shutdownNow interrupts the running jobs and drops the queued ones, and
     * any later submit is rejected; a resume (false) does nothing here.
     */
    private final Consumer<Boolean> pauseListener = paused -> {
        if (paused && es != null) {
            es.shutdownNow();
        }
    };

    public void setTable(String table) {
        this.table = table;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void start() {
        AtomicInteger n = new AtomicInteger();
        // A configured value of 0 or less still gives one thread. Threads are named by prefix plus
        // a count from 1, such as ARCHIVE-ParallelThread-1.
        es = Executors.newFixedThreadPool(Math.max(1, ArchiveServiceConfig.getParallelThreads()), r -> {
            Thread t = new Thread(r, name + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        if (table != null) {
            ArchiveTaskRuntime.get().addPauseListener(table, pauseListener);
        }
    }

    public <T> Future<T> submit(Callable<T> callable) {
        // Captured on the submitting thread, because the pool threads do not carry the caller's
        // context.
        RequestContext rc = RequestContext.get();
        return es.submit(() -> {
            RequestContext.set(rc);
            return callable.call();
        });
    }

    public void shutdown() {
        es.shutdown();
    }

    public boolean isTerminated() {
        return es.isTerminated();
    }

    @Override
    public void close() {
        if (table != null) {
            ArchiveTaskRuntime.get().removePauseListener(table, pauseListener);
        }
        // shutdown, not shutdownNow: jobs already running or queued still finish.
        es.shutdown();
    }
}
