package kd.bos.trace.reporter.sword;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.govern.GovernPoJo;
import kd.bos.trace.core.InnerSpan;

/**
 * A finished span in the form the span store keeps and the trace query reads: id, traceId and
 * parentId (none on a trace's root) in hex, name, serviceName (the span's service tag), instanceId,
 * timestamp_millis (begin), duration in microseconds, tags and events.
 */
public class SwordSpan extends GovernPoJo {
    private final Map<String, Object> data = new LinkedHashMap<>();

    public SwordSpan(InnerSpan span) {
        data.put("traceId", InnerSpan.idToHex(span.getTraceId()));
        data.put("id", InnerSpan.idToHex(span.getSpanId()));
        if (!span.getParents().isEmpty()) {
            data.put("parentId", InnerSpan.idToHex(span.getParents().get(0)));
        }
        data.put("name", span.getName());
        data.put("serviceName", span.tags().get("service"));
        data.put("instanceId", span.getProcessId());
        data.put("remote", span.isRemote());
        data.put("timestamp_millis", span.getBegin());
        data.put("duration", span.getDurationMicros());
        data.put("tags", new HashMap<>(span.tags()));
        List<Map<String, Object>> events = new ArrayList<>();
        synchronized (span.logs()) {
            for (InnerSpan.Event event : span.logs()) {
                Map<String, Object> e = new HashMap<>();
                e.put("timestamp", event.getTimestamp());
                e.put("event", event.getEvent());
                events.add(e);
            }
        }
        data.put("events", events);
    }

    @Override
    public Map<String, Object> data2map() {
        return new LinkedHashMap<>(data);
    }
}
