package kd.bos.government.metadata.db;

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
    public String toString() {
        return String.valueOf(map);
    }
}
