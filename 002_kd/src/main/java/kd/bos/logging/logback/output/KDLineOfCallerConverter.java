package kd.bos.logging.logback.output;

import ch.qos.logback.classic.pattern.LineOfCallerConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * %L / %line: the line of the first caller frame outside the logging classes (KDCallers).
 */
public class KDLineOfCallerConverter extends LineOfCallerConverter {
    public String convert(ILoggingEvent event) {
        StackTraceElement caller = KDCallers.caller(event);
        return caller == null ? "?" : Integer.toString(caller.getLineNumber());
    }
}
