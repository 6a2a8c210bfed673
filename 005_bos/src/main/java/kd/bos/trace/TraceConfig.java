package kd.bos.trace;

import kd.bos.trace.tracer.EnableConfig;

/**
 * Whether tracing, a type of span, a span, a tag or an event is on (see EnableConfig for the
 * settings).
 */
public class TraceConfig {
    private TraceConfig() {
    }

    public static boolean isTraceEnable() {
        return EnableConfig.isTraceEnable();
    }

    public static boolean isTypeEnable(String type) {
        return EnableConfig.isTraceEnable() && EnableConfig.isTypeEnable(type);
    }

    public static boolean isSpanEnable(String type, String name) {
        return EnableConfig.isSpanEnable(type, name);
    }

    public static boolean isTagEnable(String type, String tag) {
        return EnableConfig.isTagEnable(type, tag);
    }

    public static boolean isEventEnable(String type, String event) {
        return EnableConfig.isEventEnable(type, event);
    }
}
