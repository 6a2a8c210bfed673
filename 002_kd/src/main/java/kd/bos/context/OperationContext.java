package kd.bos.context;

/**
 * What the current thread works on behalf of: the app id for now. Travels with async work as a
 * copy.
 */
public class OperationContext {
    private static final ThreadLocal<OperationContext> current = new ThreadLocal<>();

    private String appId;

    public static OperationContext get() {
        return current.get();
    }

    public static void set(OperationContext context) {
        current.set(context);
    }

    public static void remove() {
        current.remove();
    }

    public OperationContext copy() {
        OperationContext copy = new OperationContext();
        copy.appId = appId;
        return copy;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
