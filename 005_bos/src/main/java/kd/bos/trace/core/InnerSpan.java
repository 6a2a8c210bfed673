package kd.bos.trace.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * One timed step of a trace. Spans of a trace share its trace id; each has its own span id and
 * names its parents' span ids (B3 ids, written as 16 hex digits). A span collects tags and
 * timestamped events, and measures its time from creation to stop. Only an exportable span is
 * reported.
 */
public class InnerSpan {
    private final long traceId;
    private final long spanId;
    private final List<Long> parents;
    private final String name;
    private final String processId;
    private final boolean remote;
    private final boolean exportable;
    private final Map<String, String> tags = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    private final long begin;
    private final long beginNanos;
    private volatile long durationMicros = -1;
    private InnerSpan savedSpan;

    private InnerSpan(SpanBuilder b) {
        this.traceId = b.traceId;
        this.spanId = b.spanId;
        this.parents = Collections.unmodifiableList(new ArrayList<>(b.parents));
        this.name = b.name;
        this.processId = b.processId;
        this.remote = b.remote;
        this.exportable = b.exportable;
        this.tags.putAll(b.tags);
        this.begin = System.currentTimeMillis();
        this.beginNanos = System.nanoTime();
    }

    public static SpanBuilder builder() {
        return new SpanBuilder();
    }

    /**
     * A new random id, never 0.
     */
    public static long createId() {
        long id;
        do {
            id = ThreadLocalRandom.current().nextLong();
        } while (id == 0);
        return id;
    }

    public static String idToHex(long id) {
        String hex = Long.toHexString(id);
        return hex.length() >= 16 ? hex : "0000000000000000".substring(hex.length()) + hex;
    }

    /**
     * Reads 16 hex digits (or fewer); of a longer id (128-bit trace ids) the last 16 are taken.
     */
    public static long hexToId(String hex) {
        if (hex == null || hex.isEmpty()) {
            throw new IllegalArgumentException("empty id");
        }
        String low = hex.length() > 16 ? hex.substring(hex.length() - 16) : hex;
        return Long.parseUnsignedLong(low, 16);
    }

    public long getTraceId() {
        return traceId;
    }

    public long getSpanId() {
        return spanId;
    }

    public List<Long> getParents() {
        return parents;
    }

    public String getName() {
        return name;
    }

    public String getProcessId() {
        return processId;
    }

    public boolean isRemote() {
        return remote;
    }

    public boolean isExportable() {
        return exportable;
    }

    public Map<String, String> tags() {
        return tags;
    }

    public List<Event> logs() {
        return events;
    }

    /**
     * A null value is not kept.
     */
    public void tag(String key, String value) {
        if (key != null && value != null) {
            tags.put(key, value);
        }
    }

    public void logEvent(String event) {
        events.add(new Event(System.currentTimeMillis(), event));
    }

    public long getBegin() {
        return begin;
    }

    /**
     * Ends the span's time; a second stop keeps the first.
     */
    public void stop() {
        if (durationMicros < 0) {
            durationMicros = Math.max(0, (System.nanoTime() - beginNanos) / 1000);
        }
    }

    /**
     * The span's time in microseconds: up to stop, or up to now while running.
     */
    public long getAccumulatedMicros() {
        return durationMicros < 0 ? (System.nanoTime() - beginNanos) / 1000 : durationMicros;
    }

    /**
     * The time from creation to stop in microseconds, 0 while running.
     */
    public long getDurationMicros() {
        return Math.max(durationMicros, 0);
    }

    /**
     * The span's time in milliseconds, as getAccumulatedMicros.
     */
    public int getCost() {
        return (int) (getAccumulatedMicros() / 1000);
    }

    InnerSpan getSavedSpan() {
        return savedSpan;
    }

    void setSavedSpan(InnerSpan savedSpan) {
        this.savedSpan = savedSpan;
    }

    @Override
    public String toString() {
        return "[Trace: " + idToHex(traceId) + ", Span: " + idToHex(spanId) + ", Parent: "
                + (parents.isEmpty() ? "null" : idToHex(parents.get(0))) + ", name: " + name + "]";
    }

    /**
     * Something that happened in a span, at a time in milliseconds.
     */
    public static class Event {
        private final long timestamp;
        private final String event;

        Event(long timestamp, String event) {
            this.timestamp = timestamp;
            this.event = event;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getEvent() {
            return event;
        }
    }

    public static class SpanBuilder {
        private long traceId;
        private long spanId;
        private final List<Long> parents = new ArrayList<>();
        private String name;
        private String processId;
        private boolean remote;
        private boolean exportable = true;
        private final Map<String, String> tags = new LinkedHashMap<>();

        public SpanBuilder traceId(long traceId) {
            this.traceId = traceId;
            return this;
        }

        public SpanBuilder spanId(long spanId) {
            this.spanId = spanId;
            return this;
        }

        public SpanBuilder parent(long parent) {
            this.parents.add(parent);
            return this;
        }

        public SpanBuilder name(String name) {
            this.name = name;
            return this;
        }

        public SpanBuilder processId(String processId) {
            this.processId = processId;
            return this;
        }

        public SpanBuilder remote(boolean remote) {
            this.remote = remote;
            return this;
        }

        public SpanBuilder exportable(boolean exportable) {
            this.exportable = exportable;
            return this;
        }

        public SpanBuilder tag(String key, String value) {
            if (value != null) {
                this.tags.put(key, value);
            }
            return this;
        }

        public InnerSpan build() {
            return new InnerSpan(this);
        }
    }
}
