package kd.bos.audit;

/**
 * Writes the request audit (Audit) through the instance set at start (LogbackAuditLogger); before
 * one is set, messages are dropped. report names the cost item a message is about.
 */
public abstract class AuditLogger {
    private static volatile AuditLogger instance;

    public static void setInstance(AuditLogger auditLogger) {
        instance = auditLogger;
    }

    public static void log(String message) {
        AuditLogger logger = instance;
        if (logger != null) {
            logger.log0(message);
        }
    }

    /**
     * Returns whether the message was written.
     */
    public static boolean report(CostItem item, String message) {
        AuditLogger logger = instance;
        if (logger == null) {
            return false;
        }
        logger.log0(item == null ? message : item.getName() + ": " + message);
        return true;
    }

    protected abstract void log0(String message);
}
