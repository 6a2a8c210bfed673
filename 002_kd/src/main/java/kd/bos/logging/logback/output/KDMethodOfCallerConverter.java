package kd.bos.logging.logback.output;

import ch.qos.logback.classic.pattern.MethodOfCallerConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * %M / %method: the method of the first caller frame outside the logging classes (KDCallers).
 */
public class KDMethodOfCallerConverter extends MethodOfCallerConverter {
    public String convert(ILoggingEvent event) {
        StackTraceElement caller = KDCallers.caller(event);
        return caller == null ? "?" : caller.getMethodName();
    }
}
