package kd.bos.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Thread locals whose values a thread drops at once by release(), as pooled threads do when a
 * request ends.
 */
public class ThreadLocals {
    private static final Set<ThreadLocal<?>> locals = ConcurrentHashMap.newKeySet();

    private ThreadLocals() {
    }

    public static <T> ThreadLocal<T> create() {
        ThreadLocal<T> local = new ThreadLocal<>();
        locals.add(local);
        return local;
    }

    public static <T> ThreadLocal<T> create(Supplier<? extends T> initial) {
        ThreadLocal<T> local = ThreadLocal.withInitial(initial);
        locals.add(local);
        return local;
    }

    /**
     * Removes the current thread's value of every thread local made here.
     */
    public static void release() {
        for (ThreadLocal<?> local : locals) {
            local.remove();
        }
    }
}
