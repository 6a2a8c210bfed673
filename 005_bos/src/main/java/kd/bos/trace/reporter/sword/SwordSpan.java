package kd.bos.trace.reporter.sword;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.govern.GovernPoJo;
import kd.bos.trace.core.InnerSpan;

/**
 * A finished span in the form the span store keeps: ids in hex, begin time in milliseconds,
 * duration in microseconds, tags and events.
 */
public class SwordSpan extends GovernPoJo {
    private final Map<String, Object> data = new LinkedHashMap<>();

    public SwordSpan(InnerSpan span) {
        data.put("traceId", InnerSpan.idToHex(span.getTraceId()));
        data.put("spanId", InnerSpan.idToHex(span.getSpanId()));
        data.put("parentId", span.getParents().isEmpty() ? null : InnerSpan.idToHex(span.getParents().get(0)));
        data.put("name", span.getName());
        data.put("processId", span.getProcessId());
        data.put("remote", span.isRemote());
        data.put("begin", span.getBegin());
        data.put("durationMicros", span.getDurationMicros());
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
