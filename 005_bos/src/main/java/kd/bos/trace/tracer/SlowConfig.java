package kd.bos.trace.tracer;

/**
 * The time in milliseconds above which an operation of a type is slow and logged:
 * trace.slow.&lt;type&gt;, else trace.slow (default 1000). Read on every call.
 */
public class SlowConfig {
    private SlowConfig() {
    }

    public static int getSlowTime(String type) {
        return Integer.getInteger("trace.slow." + type, Integer.getInteger("trace.slow", 1000));
    }
}
