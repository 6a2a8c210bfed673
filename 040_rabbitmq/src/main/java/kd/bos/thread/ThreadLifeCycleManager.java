package kd.bos.thread;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.redis.wrapper.CloseableJedisClientManager;
import kd.bos.util.ThreadLocals;

/**
 * Marks a unit of work a thread does for the platform (a request, a message, a pooled task):
 * start() when it begins, end() when it is over, which drops what the unit left on the thread
 * (its request and operation contexts and every ThreadLocals value) and closes the Redis clients
 * it left open, so a pooled thread starts its next unit clean. The wrap methods do both around a task.
 */
public class ThreadLifeCycleManager {
    private static final ThreadLocal<Boolean> managed = new ThreadLocal<>();

    private ThreadLifeCycleManager() {
    }

    public static void start() {
        managed.set(Boolean.TRUE);
    }

    /**
     * Whether the current thread runs a unit of work begun by start().
     */
    public static boolean isManaged() {
        return managed.get() != null;
    }

    public static void end() {
        CloseableJedisClientManager.closeAll();
        RequestContext.set(null);
        OperationContext.remove();
        ThreadLocals.release();
        managed.remove();
    }

    public static Runnable wrapRunnable(Runnable runnable) {
        return () -> {
            start();
            try {
                runnable.run();
            } finally {
                end();
            }
        };
    }

    public static TimerTask wrapTimerTask(Runnable runnable) {
        Runnable wrapped = wrapRunnable(runnable);
        return new TimerTask() {
            @Override
            public void run() {
                wrapped.run();
            }
        };
    }

    /**
     * An executor service that runs every task it is given as a unit of work.
     */
    public static ExecutorService wrapExecutorService(ExecutorService es) {
        return new AbstractExecutorService() {
            public void execute(Runnable command) {
                es.execute(wrapRunnable(command));
            }

            public void shutdown() {
                es.shutdown();
            }

            public List<Runnable> shutdownNow() {
                return es.shutdownNow();
            }

            public boolean isShutdown() {
                return es.isShutdown();
            }

            public boolean isTerminated() {
                return es.isTerminated();
            }

            public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
                return es.awaitTermination(timeout, unit);
            }
        };
    }
}
