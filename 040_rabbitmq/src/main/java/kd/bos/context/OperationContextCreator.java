package kd.bos.context;

/**
 * Gives the current thread an operation context when it has none, with the app id of the kind of
 * work it does.
 */
public class OperationContextCreator {
    private OperationContextCreator() {
    }

    public static OperationContext getOrCreateForBos() {
        return getOrCreateDefault("bos");
    }

    public static OperationContext getOrCreateForMq() {
        return getOrCreateDefault("mq");
    }

    /**
     * The current context, or a new one with the app id, made current.
     */
    public static OperationContext getOrCreateDefault(String appId) {
        OperationContext oc = OperationContext.get();
        if (oc == null) {
            oc = new OperationContext();
            oc.setAppId(appId);
            OperationContext.set(oc);
        }
        return oc;
    }
}
