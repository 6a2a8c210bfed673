package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that travel with the current thread (for example "rcinfo", the request's tag map).
 */
public class ThreadTruck {
    private static final ThreadLocal<Map<String, Object>> truck = ThreadLocal.withInitial(HashMap::new);

    private ThreadTruck() {
    }

    public static Object get(String key) {
        return truck.get().get(key);
    }

    public static void put(String key, Object value) {
        truck.get().put(key, value);
    }

    public static Object remove(String key) {
        return truck.get().remove(key);
    }
}
