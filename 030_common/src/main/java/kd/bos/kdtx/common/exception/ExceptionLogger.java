/*
 * Static logging front end that caches one Log per class name. Before every write it calls
 * OperationContextCreator.getOrCreateDefault with the fixed name "kdtx-server". It also turns a
 * Throwable into one string, built either from its innermost cause or from the throwable as given.
 */
package kd.bos.kdtx.common.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.OperationContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExceptionLogger {

    /**
     * The ConcurrentHashMap lets threads share the cache, and computeIfAbsent creates a Log only
     * on the first request for a class name.
     */
    private static Map<String, Log> logs = new ConcurrentHashMap<>();

    private static Log getLog(Class<?> cla) {
        return logs.computeIfAbsent(cla.getName(), k -> LogFactory.getLog(k));
    }

    public static void error(Class<?> cla, String message) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).error(message);
    }

    public static void error(Class<?> cla, String message, Throwable t) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).error(message, t);

    }

    public static void info(Class<?> cla, String message) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).info(message);
    }

    public static void info(Class<?> cla, String message, Object... objects) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).info(message, objects);
    }

    public static void warn(Class<?> cla, String message) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).warn(message);
    }

    public static void warn(Class<?> cla, String message, Throwable t) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).warn(message, t);
    }

    /**
     * A call with exactly one Throwable argument goes to the Throwable overload, because Java
     * resolves non-varargs overloads before varargs ones; any other extra arguments land here.
     */
    public static void warn(Class<?> cla, String message, Object... objects) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).warn(message, objects);
    }

    /**
     * Walks getCause down to the innermost exception and prints only that one, so outer wrappers
     * and their messages are dropped. The result is its message, a comma, then its stack trace.
     */
    public static String getStack(Throwable t) {
        // 取最底层的根因
        while (t.getCause() != null)
            t = t.getCause();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return t.getMessage() + "," + sw.toString();
    }

    /**
     * Same format as getStack but for t itself, so the printed trace still includes its cause
     * chain.
     */
    public static String getFullStack(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return t.getMessage() + "," + sw.toString();
    }

}
