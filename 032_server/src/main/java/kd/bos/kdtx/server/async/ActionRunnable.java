/*
 * Carries a TcContext taken on the submitting thread into a pool worker. run sets it through
 * copyAndSet, logs the action, calls execute, and then always removes it.
 */
package kd.bos.kdtx.server.async;

import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.context.TcContext;

public abstract class ActionRunnable implements Runnable {

    private TcContext tcContext;

    public ActionRunnable(TcContext tcContext) {
        this.tcContext = tcContext;
    }

    @Override
    public void run() {
        try {
            TcContext.copyAndSet(tcContext);
            ExceptionLogger.info(ActionRunnable.class, "start async execute {} ,transaction id={},threadName={}", TcContext.get().getActionType().getName(), TcContext.get().getXid(), Thread.currentThread().getName());
            execute();
        } finally {
            // Removing the context in finally keeps a reused pool thread from carrying this
            // transaction into its next task.
            TcContext.remove();
        }
    }

    protected abstract void execute();

}
