package kd.bos.logging.slf4j;

import kd.bos.logging.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.spi.LocationAwareLogger;

/**
 * Log over an SLF4J logger. Events are logged with this class as the boundary, so the caller's
 * class, method and line are the ones of the code that called Log.
 */
public class Slf4JLoggerImpl implements Log {
    private static final String FQCN = Slf4JLoggerImpl.class.getName();

    private final Logger logger;

    public Slf4JLoggerImpl(String name) {
        this.logger = LoggerFactory.getLogger(name);
    }

    private void log(int level, String message, Object[] args, Throwable t) {
        if (logger instanceof LocationAwareLogger) {
            ((LocationAwareLogger) logger).log(null, FQCN, level, message, args, t);
            return;
        }
        if (args != null && args.length > 0) {
            message = MessageFormatter.arrayFormat(message, args).getMessage();
        }
        switch (level) {
            case LocationAwareLogger.TRACE_INT:
                logger.trace(message, t);
                break;
            case LocationAwareLogger.DEBUG_INT:
                logger.debug(message, t);
                break;
            case LocationAwareLogger.INFO_INT:
                logger.info(message, t);
                break;
            case LocationAwareLogger.WARN_INT:
                logger.warn(message, t);
                break;
            default:
                logger.error(message, t);
        }
    }

    private void logFormat(int level, String format, Object[] args) {
        Throwable t = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        log(level, format, args, t);
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    public void trace(String message) {
        log(LocationAwareLogger.TRACE_INT, message, null, null);
    }

    public void trace(String format, Object... args) {
        logFormat(LocationAwareLogger.TRACE_INT, format, args);
    }

    public void trace(String message, Throwable t) {
        log(LocationAwareLogger.TRACE_INT, message, null, t);
    }

    public void debug(String message) {
        log(LocationAwareLogger.DEBUG_INT, message, null, null);
    }

    public void debug(String format, Object... args) {
        logFormat(LocationAwareLogger.DEBUG_INT, format, args);
    }

    public void debug(String message, Throwable t) {
        log(LocationAwareLogger.DEBUG_INT, message, null, t);
    }

    public void info(String message) {
        log(LocationAwareLogger.INFO_INT, message, null, null);
    }

    public void info(String format, Object... args) {
        logFormat(LocationAwareLogger.INFO_INT, format, args);
    }

    public void info(String message, Throwable t) {
        log(LocationAwareLogger.INFO_INT, message, null, t);
    }

    public void warn(String message) {
        log(LocationAwareLogger.WARN_INT, message, null, null);
    }

    public void warn(String format, Object... args) {
        logFormat(LocationAwareLogger.WARN_INT, format, args);
    }

    public void warn(String message, Throwable t) {
        log(LocationAwareLogger.WARN_INT, message, null, t);
    }

    public void warn(Throwable t) {
        log(LocationAwareLogger.WARN_INT, String.valueOf(t), null, t);
    }

    public void error(String message) {
        log(LocationAwareLogger.ERROR_INT, message, null, null);
    }

    public void error(String format, Object... args) {
        logFormat(LocationAwareLogger.ERROR_INT, format, args);
    }

    public void error(String message, Throwable t) {
        log(LocationAwareLogger.ERROR_INT, message, null, t);
    }

    public void error(Throwable t) {
        log(LocationAwareLogger.ERROR_INT, String.valueOf(t), null, t);
    }
}
