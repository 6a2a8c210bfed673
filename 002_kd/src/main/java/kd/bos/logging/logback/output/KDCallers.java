package kd.bos.logging.logback.output;

import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Finds the frame that logged: the first of the event's caller data that is not one of the
 * platform's Log wrappers or slow/perf/audit loggers.
 */
final class KDCallers {
    private KDCallers() {
    }

    static StackTraceElement caller(ILoggingEvent event) {
        StackTraceElement[] callerData = event.getCallerData();
        if (callerData == null) {
            return null;
        }
        for (StackTraceElement element : callerData) {
            String className = element.getClassName();
            if (!className.startsWith("kd.bos.logging.slf4j.") && !className.startsWith("kd.bos.logging.logback.")
                    && !className.startsWith("kd.bos.slowlog.")
                    && !className.startsWith("kd.bos.perflog.") && !className.startsWith("kd.bos.audit.AuditLogger")) {
                return element;
            }
        }
        return callerData.length > 0 ? callerData[0] : null;
    }
}
