package kd.bos.trace.tracer;

/**
 * The tracing switches, read from the system properties on every call so they can be changed at
 * run time: trace.enable (default false) turns tracing on; under it a type of span
 * (trace.&lt;type&gt;.enable), one span name of a type (trace.&lt;type&gt;.&lt;name&gt;.enable), a tag
 * (trace.&lt;type&gt;.tag.&lt;tag&gt;.enable) or an event (trace.&lt;type&gt;.event.&lt;event&gt;.enable) is
 * on unless set to false.
 */
public class EnableConfig {
    private EnableConfig() {
    }

    public static boolean isTraceEnable() {
        return Boolean.getBoolean("trace.enable");
    }

    public static boolean isTypeEnable(String type) {
        return isOn("trace." + type + ".enable");
    }

    public static boolean isSpanEnable(String type, String name) {
        return isOn("trace." + type + '.' + name + ".enable");
    }

    public static boolean isTagEnable(String type, String tag) {
        return isOn("trace." + type + ".tag." + tag + ".enable");
    }

    public static boolean isEventEnable(String type, String event) {
        return isOn("trace." + type + ".event." + event + ".enable");
    }

    private static boolean isOn(String key) {
        return !"false".equalsIgnoreCase(System.getProperty(key));
    }
}
