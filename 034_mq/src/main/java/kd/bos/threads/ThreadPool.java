package kd.bos.threads;

/**
 * A named pool of platform threads; each task runs as a unit of work (ThreadLifeCycleManager).
 */
public interface ThreadPool {

    void execute(Runnable task);
}
