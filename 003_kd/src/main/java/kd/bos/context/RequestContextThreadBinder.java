package kd.bos.context;

/**
 * Binds a request context received from another node to the serving thread, so that code reading
 * {@link RequestContext#get()} on it (and the thread's trace) sees the caller's request.
 */
public class RequestContextThreadBinder {

    public static void bind(RequestContext rc) {
        RequestContext.set(rc);
    }
}
