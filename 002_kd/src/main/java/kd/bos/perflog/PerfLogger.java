package kd.bos.perflog;

/**
 * Writes performance messages through the instance set at start (LogbackPerfLogger); before one
 * is set, messages are dropped.
 */
public abstract class PerfLogger {
    private static volatile PerfLogger instance;

    public static void setInstance(PerfLogger perfLogger) {
        instance = perfLogger;
    }

    public static void log(String message) {
        PerfLogger logger = instance;
        if (logger != null) {
            logger.log0(message);
        }
    }

    protected abstract void log0(String message);
}
