/*
 * Keeps per-table version counters and a set of masked table names in process memory, both in
 * concurrent collections. getLastVersion registers a counter starting at 0 on first lookup, and
 * incVersion increments the registered counter, so it expects getLastVersion to have been called
 * for that name first; masking only adds or removes the name for isMaskIncVersion to report.
 */
package kd.bos.xdb.tablemanager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.xdb.util.ConcurrentHashSet;

import org.ehcache.impl.internal.concurrent.ConcurrentHashMap;

public class LocalMemoryTableVersionUpdator implements TableVersionUpdator {
    
    private Map<String, AtomicLong> map = new ConcurrentHashMap<>();
    private Set<String> maskSet = new ConcurrentHashSet<>();

    @Override
    public long getLastVersion(String tableName) {
        AtomicLong v = map.computeIfAbsent(tableName, k-> {
            return new AtomicLong();
        });
        return v.get();
    }
    
    @Override
    public long incVersion(String tableName) {
        return this.map.get(tableName).incrementAndGet();
    }

    @Override
    public void maskIncVersion(String tableName) {
        this.maskSet.add(tableName);
    }

    @Override
    public void unmaskIncVersion(String tableName) {
        this.maskSet.remove(tableName);
    }

    @Override
    public boolean isMaskIncVersion(String tableName) {
        return this.maskSet.contains(tableName);
    }
}
