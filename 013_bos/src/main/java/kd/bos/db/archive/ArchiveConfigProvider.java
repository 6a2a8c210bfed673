/*
 * Holds the archive configs of one tenant and account, keyed by logic table, with one instance per
 * tenant#account pair created lazily from the current request context. Writers take the map's
 * monitor, change the map, then rebuild an unmodifiable snapshot that getConfigs() hands out
 * without locking. Configs form trees, since a ChildrenArchiveConfig points to a parent.
 * getConfigs(String) expands a physical table into its main config plus every descendant, and
 * removeConfigs and replaceConfigs use that to drop a whole group at once.
 */
package kd.bos.db.archive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ArchiveConfigProvider {

    private static final Log log = LogFactory.getLog(ArchiveConfigProvider.class.getSimpleName());

    /**
     * Keyed by tenantId#accountId of the request context; entries are only added here, never
     * removed.
     */
    private static Map<String, ArchiveConfigProvider> providers = new ConcurrentHashMap<>();

    /**
     * A plain get avoids computeIfAbsent on the common path; computeIfAbsent then keeps a single
     * instance per key when first calls race.
     */
    public static ArchiveConfigProvider get() {
        ArchiveConfigProvider ret = providers.get(getTenantAccountKey());
        if (ret != null) return ret;
        return providers.computeIfAbsent(getTenantAccountKey(), key -> new ArchiveConfigProvider());
    }

    private final String contextKey;

    private ArchiveConfigProvider() {
        // Runs on the same thread and context as get(), so this matches the key the instance is
        // stored under.
        contextKey = getTenantAccountKey();
    }

    private static String getTenantAccountKey() {
        RequestContextInfo rc = RequestContextInfo.get();
        return rc.getTenantId() + '#' + rc.getAccountId();
    }

    /**
     * Writes happen under this map's monitor; reads go straight to the concurrent map.
     */
    private Map<String, ArchiveConfig> map = new ConcurrentHashMap<>();

    //存放map中配置的不可变Set，提供给getConfigs方法获取配置，只有在新增或移除配置时才会更新该Set
    private volatile Set<ArchiveConfig> configCache = Collections.emptySet();

    //这里返回的是不可变Set，只有在增删配置时才会更改内部的map，此时会修改configCache内容
    public Set<ArchiveConfig> getConfigs() {
        return configCache;
    }

    public ArchiveConfig getConfig(String logicTable) {
        // The key is lowercased, so callers may pass any case; null when no config is stored.
        return map.get(logicTable.toLowerCase());
    }

    /**
     * 获取给定原始表对应的主表配置及其所有子表配置，如需修改配置，请使用{@link ArchiveConfigProvider#replaceConfigs(String, ArchiveConfig...)}
     */
    public List<ArchiveConfig> getConfigs(String oriTable) {
        // Scans a copy of the values, so the scan is not disturbed by concurrent writes.
        Set<ArchiveConfig> configSet = new HashSet<>(this.map.values());
        List<ArchiveConfig> scs = new ArrayList<>(configSet.size());
        oriTable = oriTable.toLowerCase();
        for (ArchiveConfig config : configSet) {
            // oriTable was lowercased above but getTable() is compared exactly, so a stored table
            // name must be lowercase to match.
            if (config.getTable().equals(oriTable)) scs.add(config);
        }
        List<ArchiveConfig> ret = new ArrayList<>(scs.size());
        if (!scs.isEmpty()) {
            for (ArchiveConfig sc : scs) {
                //1.获取到主表配置
                while (sc instanceof ChildrenArchiveConfig) sc = ((ChildrenArchiveConfig) sc).getParent();
                // The walk stops at the first config that is not a child; reaching null means a
                // child chain with no main config, which is rejected.
                if (sc == null) throw new IllegalArgumentException(oriTable + " do not found the main table archive config.");
                ret.add(sc);
                //2.寻找直接子表
                List<ArchiveConfig> parent = new ArrayList<>(ret);
                //3.多轮查找子表
                while (!parent.isEmpty()) {
                    List<ArchiveConfig> nextRoundParent = new ArrayList<>();
                    for (ArchiveConfig config : configSet) {
                        if (config instanceof ChildrenArchiveConfig && parent.contains(((ChildrenArchiveConfig) config).getParent())) {
                            ret.add(config);
                            nextRoundParent.add(config);
                        }
                    }
                    parent = nextRoundParent;
                }
            }
        }
        // Empty when no config has the given table.
        return ret;
    }

    /**
     * 添加配置，如果有相同逻辑表的配置，则会被覆盖
     */
    public void addConfig(ArchiveConfig ac) {
        // Holding the monitor keeps the put and the snapshot rebuild together, so the snapshot
        // matches the map once the call returns.
        synchronized (this.map) {
            this.map.put(ac.getLogicTable(), ac);
            onShardingConfigChanged();
        }
    }

    /**
     * 添加配置，如果有相同逻辑表的配置，则会被覆盖
     */
    public void addConfigs(ArchiveConfig... acs) {
        synchronized (this.map) {
            // One snapshot rebuild covers the whole batch; a later entry with the same logic table
            // replaces an earlier one.
            for (ArchiveConfig ac : acs) this.map.put(ac.getLogicTable(), ac);
            onShardingConfigChanged();
        }
    }

    //激发配置变更，更新不可变Set
    private void onShardingConfigChanged() {
        // Copies the values, so later map writes do not alter a snapshot already handed out; the
        // volatile write publishes it to reader threads.
        Set<ArchiveConfig> set = new HashSet<>(this.map.values());
        this.configCache = Collections.unmodifiableSet(set);
    }

    /**
     * 删除给定逻辑表的配置
     * @param logicTable 逻辑表名
     */
    public ArchiveConfig removeConfig(String logicTable) {
        ArchiveConfig config;
        synchronized (this.map) {
            config = this.map.remove(logicTable.toLowerCase());
            // The snapshot is rebuilt only when something was actually removed.
            if (config != null) onShardingConfigChanged();
        }
        return config;
    }

    public List<ArchiveConfig> removeConfigs(String oriTable) {
        List<ArchiveConfig> removed;
        synchronized (this.map) {
            // Group lookup and removal share the lock, so no writer can change the group in
            // between; getConfigs can throw if a matching child has no main config.
            removed = getConfigs(oriTable);
            if (!removed.isEmpty()) {
                for (ArchiveConfig ac : removed) this.map.remove(ac.getLogicTable());
                onShardingConfigChanged();
            }
        }
        return removed;
    }

    /**
     * 先删除给定逻辑表的配置，再放入给定的所有配置
     */
    public void replaceConfigs(String logicTable, ArchiveConfig... acs) {
        logicTable = logicTable.toLowerCase();
        synchronized (this.map) {
            // The named entry goes with the rest of its group, its root and all descendants.
            ArchiveConfig old = this.map.get(logicTable);
            // getConfigs can throw here, before anything is removed, if the old entry's chain
            // lacks a main config.
            if (old != null) for (ArchiveConfig ac : getConfigs(old.getTable())) this.map.remove(ac.getLogicTable());
            this.map.remove(logicTable);
            // Entries from acs are put after the removals, so they take the place of whatever was
            // dropped; the snapshot is rebuilt even when acs is empty.
            for (ArchiveConfig ac : acs) this.map.put(ac.getLogicTable(), ac);
            onShardingConfigChanged();
        }
    }

    /**
     * 清空目前所有配置
     */
    public void clearConfig() {
        synchronized (this.map) {
            // Skips the snapshot rebuild when there is nothing to clear.
            if (!this.map.isEmpty()) {
                this.map.clear();
                onShardingConfigChanged();
            }
        }
    }

    public String getContextKey() {
        return contextKey;
    }

}
