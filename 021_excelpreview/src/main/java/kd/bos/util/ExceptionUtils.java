package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Exception texts.
 */
public class ExceptionUtils {
    private static final Log log = LogFactory.getLog(ExceptionUtils.class);

    private ExceptionUtils() {
    }

    /**
     * The exception's stack trace as text, causes included.
     */
    public static String getExceptionStackTraceMessage(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Logs an exception the caller handles by going on.
     */
    public static void parseException(Throwable e) {
        log.error(e.getMessage(), e);
    }
}
