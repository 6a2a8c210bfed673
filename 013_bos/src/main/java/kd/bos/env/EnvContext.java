package kd.bos.env;

import java.util.HashMap;
import java.util.Map;

import kd.bos.util.ThreadLocals;

/**
 * Values describing what the current thread works for (app, form ...), for logs and diagnostics;
 * dropped with the thread's other thread locals.
 */
public class EnvContext {
    private static final ThreadLocal<EnvContext> th = ThreadLocals.create(EnvContext::new);

    private final Map<String, Object> values = new HashMap<>();

    public static EnvContext thread() {
        return th.get();
    }

    public Object get(String key) {
        return values.get(key);
    }

    public EnvContext put(String key, Object value) {
        values.put(key, value);
        return this;
    }
}
