package kd.bos.thread;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads and moves whole thread-local maps of threads, for diagnostics and for carrying a
 * request's thread locals onto another thread. Needs java.base/java.lang opened to the
 * unnamed module (--add-opens java.base/java.lang=ALL-UNNAMED); without it every call fails with
 * an IllegalStateException.
 */
public class ThreadLocalUtils {
    private static final Field threadLocalsField;
    private static final Method getEntryMethod;
    private static final Field valueField;
    private static final Field tableField;

    static {
        try {
            threadLocalsField = Thread.class.getDeclaredField("threadLocals");
            threadLocalsField.setAccessible(true);
            Class<?> mapClass = Class.forName("java.lang.ThreadLocal$ThreadLocalMap");
            getEntryMethod = mapClass.getDeclaredMethod("getEntry", ThreadLocal.class);
            getEntryMethod.setAccessible(true);
            tableField = mapClass.getDeclaredField("table");
            tableField.setAccessible(true);
            Class<?> entryClass = Class.forName("java.lang.ThreadLocal$ThreadLocalMap$Entry");
            valueField = entryClass.getDeclaredField("value");
            valueField.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("thread locals are not reachable: " + e.getMessage(), e);
        }
    }

    private ThreadLocalUtils() {
    }

    public static Object getThreadLocalMap(Thread t) {
        try {
            return threadLocalsField.get(t);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes map the thread's thread-local map; null leaves the thread without thread locals.
     */
    public static void setThreadLocalMap(Thread t, Object map) {
        try {
            threadLocalsField.set(t, map);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The value the thread holds for the thread local, or null.
     */
    public static Object getThreadLocalValue(Thread t, ThreadLocal<?> local) {
        try {
            Object map = threadLocalsField.get(t);
            if (map == null) {
                return null;
            }
            Object entry = null;
            if (t == Thread.currentThread()) {
                entry = getEntryMethod.invoke(map, local);
            } else {
                for (Object e : (Object[]) tableField.get(map)) {
                    if (e != null && ((Reference<?>) e).get() == local) {
                        entry = e;
                        break;
                    }
                }
            }
            return entry == null ? null : valueField.get(entry);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
