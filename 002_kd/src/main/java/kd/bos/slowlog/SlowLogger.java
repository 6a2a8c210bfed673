package kd.bos.slowlog;

/**
 * Writes slow-operation messages through the instance set at start (LogbackSlowLogger picks one
 * by slowlogger.level); before an instance is set, messages are dropped. The callers pass the
 * kind of slow operation and its cost in ms as arguments; the message already carries both.
 */
public abstract class SlowLogger {
    private static volatile SlowLogger instance;

    public static void setInstance(SlowLogger slowLogger) {
        instance = slowLogger;
    }

    public static void log(String message, Object... args) {
        SlowLogger logger = instance;
        if (logger != null) {
            logger.log0(message);
        }
    }

    protected abstract void log0(String message);
}
