/*
 * Wraps one query row's column map and reads columns by name in any case, since each lookup
 * lower-cases the name first; a row with no map set reads as all nulls.
 */
package kd.bos.government.metadata.db;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;

import kd.bos.government.metadata.Result;

/**
 * A row of a query: lower-case column name to value.
 */
public class Row implements Result {
    private Map<String, Object> map;

    public Map<String, Object> getMap() {
        return map;
    }

    public void setMap(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public String getString(String name) {
        Object v = map == null ? null : map.get(name.toLowerCase());
        return v == null ? null : v.toString();
    }

    @Override
    public Date getDate(String name) {
        // Timestamp and java.sql.Date pass through as Date; LocalDateTime becomes a Timestamp and
        // LocalDate a java.sql.Date; any other value, such as text, gives null.
        Object v = map == null ? null : map.get(name.toLowerCase());
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        }
        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(map);
    }
}
