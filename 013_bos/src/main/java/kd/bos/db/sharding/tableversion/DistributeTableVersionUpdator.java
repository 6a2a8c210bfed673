/*
 * Keeps per-table version counters for one tenant and account in the distributed "XDB" cache,
 * keyed by a fixed prefix plus the table name. incVersion increments the counter through the cache
 * and renews its expiry using the minutes value from configuration. getLastVersion reports 0 when
 * the entry is missing or cannot be parsed. The mask set lives only in this process and object,
 * and incVersion does not consult it.
 */
package kd.bos.db.sharding.tableversion;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.tablemanager.TableVersionUpdator;
import kd.bos.xdb.util.ConcurrentHashSet;

/**
 * 表版本更新
 *
 */
public final class DistributeTableVersionUpdator implements TableVersionUpdator {
    /**
     * 缓存更新时间
     */
    private static int timeout = 1440;//24小时
    private final String keyPrefix;
    private DistributeSessionlessCache globalCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("XDB");
    private Set<String> maskSet = new ConcurrentHashSet<>();

    static {
        // timeout is static, so a configuration change applies to later incVersion calls on every
        // instance.
        ConfigurationUtil.observeInteger("xdb.tableversion.timeout", timeout, v -> {
            timeout = v;
        });
    }

    public DistributeTableVersionUpdator(String tentantAccountKey) {
        this.keyPrefix = "XDB#TableVersion#" + tentantAccountKey + '#';
    }

    @Override
    public long getLastVersion(String tableName) {
        String s = globalCache.get(accountTableNameKey(tableName));
        if (s != null) {
            try {
                // A value that cannot be parsed is treated the same as a missing entry and yields
                // 0.
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0;
    }

    @Override
    public long incVersion(String tableName) {
        return globalCache.inc(accountTableNameKey(tableName), timeout, TimeUnit.MINUTES);
    }

    @Override
    public void maskIncVersion(String tableName) {
        // Masking changes only this object's local set and is not shared through the cache.
        maskSet.add(accountTableNameKey(tableName));
    }

    @Override
    public void unmaskIncVersion(String tableName) {
        maskSet.remove(accountTableNameKey(tableName));
    }

    @Override
    public boolean isMaskIncVersion(String tableName) {
        return maskSet.contains(accountTableNameKey(tableName));
    }

    private final String accountTableNameKey(String tableName) {
        return keyPrefix + tableName;
    }
}
