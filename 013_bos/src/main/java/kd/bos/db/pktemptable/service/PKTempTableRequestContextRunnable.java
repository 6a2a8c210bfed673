/*
 * Decorates a runnable so that the delegate is wrapped by ThreadLifeCycleManager and runs after a
 * BOS operation context has been obtained or created.
 */
package kd.bos.db.pktemptable.service;

import kd.bos.context.OperationContextCreator;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * 请求context执行的装饰类
 */
public class PKTempTableRequestContextRunnable implements Runnable {

    private Runnable delegate;

    public PKTempTableRequestContextRunnable(Runnable delegate) {
        this.delegate = ThreadLifeCycleManager.wrapRunnable(delegate);
    }

    @Override
    public void run() {
        // The delegate runs from finally, so it still runs when context creation throws; the
        // return in catch does not skip it.
        try {
            OperationContextCreator.getOrCreateForBos();
        } catch (Exception e) {
            return;
        }finally {
            this.delegate.run();
        }
    }
}
