package kd.bos.threads.impl;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

/**
 * Runs work on another thread under the given request and operation contexts, and puts back the
 * thread's own contexts afterwards.
 */
public class RequestContextRunnable implements Runnable {

    private final Runnable delegate;
    private final RequestContext rc;
    private final OperationContext oc;

    public RequestContextRunnable(Runnable delegate, RequestContext rc, OperationContext oc) {
        this.delegate = delegate;
        this.rc = rc;
        this.oc = oc;
    }

    @Override
    public void run() {
        RequestContext oldRc = RequestContext.get();
        OperationContext oldOc = OperationContext.get();
        RequestContext.set(rc);
        OperationContext.set(oc);
        try {
            delegate.run();
        } finally {
            RequestContext.set(oldRc);
            OperationContext.set(oldOc);
        }
    }
}
