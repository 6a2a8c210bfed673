package kd.bos.logging.logback;

import kd.bos.audit.AuditLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogbackAuditLogger extends AuditLogger {
    private static Log log = LogFactory.getLog("AuditLogger");

    /**
     * Audit messages go to the logger "AuditLogger" at WARN.
     */
    protected void log0(String message) {
        log.warn(message);
    }

    public static void init() {
        AuditLogger.setInstance(new LogbackAuditLogger());
    }
}
