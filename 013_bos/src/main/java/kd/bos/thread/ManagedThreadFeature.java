package kd.bos.thread;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.util.ConfigurationUtil;

/**
 * Marks the current thread as managed, the kind of thread allowed to use the DB, between start
 * and end (nestable); a thread running a unit of work of ThreadLifeCycleManager is managed too.
 * With thread.managed.trace.enable on, a traced feature records where it ended, so an error on
 * the unmanaged thread afterwards can tell where the managed part stopped.
 */
public class ManagedThreadFeature {
    private static final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);
    private static final ThreadLocal<String> lastEndTrace = new ThreadLocal<>();
    private static boolean traceEnabled = false;

    static {
        ConfigurationUtil.observeBoolean("thread.managed.trace.enable", false, v -> traceEnabled = v);
    }

    private final boolean trace;
    private boolean started;

    public ManagedThreadFeature(boolean trace) {
        this.trace = trace;
    }

    public void start() {
        if (!started) {
            started = true;
            depth.get()[0]++;
        }
    }

    public void end() {
        if (started) {
            started = false;
            depth.get()[0]--;
            if (trace && traceEnabled) {
                StringWriter sw = new StringWriter();
                new Throwable("Managed thread feature ended at:").printStackTrace(new PrintWriter(sw));
                lastEndTrace.set(sw.toString());
            }
        }
    }

    public static boolean isManaged() {
        return depth.get()[0] > 0 || ThreadLifeCycleManager.isManaged();
    }

    public static boolean isTraceManagedThreadFeatureEnabled() {
        return traceEnabled;
    }

    /**
     * Where the last traced feature of this thread ended, or null; read once.
     */
    public static String getAndRemoveManagedThreadTrace() {
        String s = lastEndTrace.get();
        lastEndTrace.remove();
        return s;
    }
}
