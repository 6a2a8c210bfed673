package kd.bos.db.archive.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the archive table configs share: name, physical and logic table, primary key and free
 * attributes.
 */
public abstract class BaseArchiveConfig {
    protected String name;
    protected String table;
    protected String logicTable;
    protected String primaryKey;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String key) {
        return (T) attributes.get(key);
    }

    public <T> void setAttribute(String key, T value) {
        attributes.put(key, value);
    }

    public String getPrimaryKey() {
        return primaryKey;
    }
}
