// Stands in for the platform's addition to Dubbo 2.6 (com.alibaba.dubbo.remoting.exchange.support.ConcurrentTable), which cannot be had.
package com.alibaba.dubbo.remoting.exchange.support;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe table: values by row and column key.
 */
public class ConcurrentTable<R, C, V> {
    private final Map<R, Map<C, V>> rows = new ConcurrentHashMap<>();

    public V put(R row, C column, V value) {
        return rows.computeIfAbsent(row, k -> new ConcurrentHashMap<>()).put(column, value);
    }

    public V remove(R row, C column) {
        Map<C, V> columns = rows.get(row);
        return columns == null ? null : columns.remove(column);
    }

    /** The row's values by column (a live view), empty when the row has none. */
    public Map<C, V> row(R row) {
        Map<C, V> columns = rows.get(row);
        return columns == null ? Collections.emptyMap() : columns;
    }
}
