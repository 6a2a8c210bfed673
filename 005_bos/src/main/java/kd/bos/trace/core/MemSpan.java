package kd.bos.trace.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A step a thread is in, kept in memory only so a thread dump can tell what each thread is
 * doing (type, name, tags) and since when.
 */
public class MemSpan {
    private final String type;
    private final String name;
    private final long startTime = System.currentTimeMillis();
    private final Map<String, String> tags = new LinkedHashMap<>();

    public MemSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    @Override
    public String toString() {
        return type + ':' + name + (tags.isEmpty() ? "" : " " + tags);
    }
}
