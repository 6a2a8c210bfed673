/*
 * Static entry point that decides whether a request gets a full traced span or an empty one, and
 * forwards tags, events and close to the thread's current span. It also keeps a small map of
 * MemSpan to long values for method instrumentation under each thread id. That map is cleared when
 * a thread first asks for it and whenever it holds more than three entries.
 */
package kd.bos.trace.tracer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.core.MemSpan;

public class TracerImpl {
    private static InnerTracer innerTracer = createInnerTracer();

    /**
     * Keyed by thread id rather than by Thread, so getInstrumentMap(Thread) can look up another
     * thread's map.
     */
    private static Map<Long, Map<MemSpan, Long>> methodInstrument = new ConcurrentHashMap<>();

    // the first access on a thread clears any instrument map left under the same thread id
    private static ThreadLocal<AutoCloseable> instrumentCleanup = new ThreadLocal<AutoCloseable>() {
        @Override
        protected AutoCloseable initialValue() {
            Long t = Thread.currentThread().getId();
            Map<MemSpan, Long> instrumentMap = methodInstrument.get(t);
            if (null != instrumentMap) {
                instrumentMap.clear();
            }
            return () -> {
            };
        };
    };


    private static InnerTracer createInnerTracer() {
        return InnerFactory.getTracer();
    }

    static InnerTracer getInnerTracer() {
        return innerTracer;
    }

    public static TraceSpan getCurrent() {
        return TraceSpanImpl.getCurrent();
    }

    public static void close() {
        TraceSpan span = TraceSpanImpl.getCurrent();
        if (span != null) {
            span.close();
        }
    }

    public static boolean isTracing() {
        return innerTracer.isTracing();
    }

    public static TraceSpanImpl create(String type, String name, boolean isCrossNode) {
        // Because && binds tighter than ||, a cross-node span skips the type and span checks but
        // still needs tracing enabled overall.
        if (TraceConfig.isTraceEnable() && (isCrossNode || TraceConfig.isTypeEnable(type) && TraceConfig.isSpanEnable(type, name))) {
            // Example: with tracing on but no active trace, type WebRequest still gets a full span
            // because it is an export type, while other types get an empty one.
            if (!isTracing() && !isExport(type)) {
                return TraceSpanImpl.createEmpty(type, name);
            }
            return new TraceSpanImpl(type, name, isCrossNode);
        }
        return TraceSpanImpl.createEmpty(type, name);
    }

    private static boolean isExport(String type) {
        return "WebRequest".equals(type) || "MQConsumer".equals(type) || "ThreadPool".equals(type) || "RpcRequest".equals(type);
    }


    public static void addTag(String key, String value) {
        addTag(key, value, false);
    }

    public static void addTag(String key, String value, boolean force) {
        TraceSpan span = TraceSpanImpl.getCurrent();
        if (span != null) {
            span.addTag(key, value, force);
        }
    }

    public static void logEvent(String event) {
        TraceSpan span = TraceSpanImpl.getCurrent();
        if (span != null) {
            span.logEvent(event);
        }
    }

    /**
     * for method instrument
     */
    public static Map<MemSpan, Long> getInstrumentMap() {
        Long t = Thread.currentThread().getId();
        Map<MemSpan, Long> instrumentMap = methodInstrument.get(t);
        if (null == instrumentMap) {
            // Rechecks under the lock so that only one map is put for a thread id.
            synchronized (methodInstrument) {
                instrumentMap = methodInstrument.get(t);
                if (null == instrumentMap) {
                    instrumentMap = new HashMap<>(2);
                    methodInstrument.put(t, instrumentMap);
                }
            }
        }
        // Runs the initial-value hook once per thread; because Java may reuse a dead thread's id,
        // this clears any map left over from that thread.
        instrumentCleanup.get();

        // With more than three entries the map is emptied before it is returned, so callers never
        // receive more than three.
        if (instrumentMap.size() > 3) {
            instrumentMap.clear();
        }
        return instrumentMap;
    }

    /**
     * Returns null for a thread that has never called getInstrumentMap.
     */
    public static Map<MemSpan, Long> getInstrumentMap(Thread t) {
        return methodInstrument.get(t.getId());
    }
}
