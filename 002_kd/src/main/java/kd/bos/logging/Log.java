package kd.bos.logging;

/**
 * The platform's logger, made by LogFactory.getLog.
 */
public interface Log {
    boolean isTraceEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    void trace(String message);

    void trace(String format, Object... args);

    void trace(String message, Throwable t);

    void debug(String message);

    void debug(String format, Object... args);

    void debug(String message, Throwable t);

    void info(String message);

    void info(String format, Object... args);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String format, Object... args);

    void warn(String message, Throwable t);

    void warn(Throwable t);

    void error(String message);

    void error(String format, Object... args);

    void error(String message, Throwable t);

    void error(Throwable t);
}
