package kd.bos.security;

/**
 * The class that called into a guarded method, and how deep in the stack its frame is.
 */
public class KDCallerInfo {
    private final Class<?> callerClass;
    private final int callStackDepth;

    public KDCallerInfo(Class<?> callerClass, int callStackDepth) {
        this.callerClass = callerClass;
        this.callStackDepth = callStackDepth;
    }

    public Class<?> getCallerClass() {
        return callerClass;
    }

    public int getCallStackDepth() {
        return callStackDepth;
    }
}
