/*
 * Keeps one DefaultShardingConfigProvider per tenant-account key and forwards each
 * ShardingConfigProvider call to the provider for the current key. Configs, listeners and context
 * keys of different tenants and accounts therefore stay apart. Each per-key provider is created on
 * first use with a logging listener attached.
 */
package kd.bos.db.sharding;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.sharding.config.DefaultShardingConfigProvider;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigListener;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;

public class TentantAccountShardingConfigProvider implements TentantAccountAble, ShardingConfigProvider {

    private static final Log log = LogFactory.getLog(TentantAccountShardingConfigProvider.class.getSimpleName());

    private Map<String, ShardingConfigProvider> providers = new ConcurrentHashMap<>();

    /**
     * A single listener shared by all per-key providers; it logs each batch of added or removed
     * configs with its size.
     */
    private ShardingConfigListener configInnerLogListener = new ShardingConfigListener() {

        @Override
        public void onAdded(ShardingConfig... scs) {
            log.info("Sharding config added(" + scs.length + "): " + Arrays.toString(scs));
        }

        @Override
        public void onRemoved(ShardingConfig... scs) {
            log.info("Sharding config removed(" + scs.length + "): " + Arrays.toString(scs));
        }
    };

    /**
     * Tries a plain lookup first and only falls back to computeIfAbsent when missing. A new
     * provider gets the logging listener and its own key as context key.
     */
    private ShardingConfigProvider get() {
        ShardingConfigProvider ret = providers.get(getTentantAccountKey());
        if (ret != null) {
            return ret;
        }
        return providers.computeIfAbsent(getTentantAccountKey(), key -> {
            DefaultShardingConfigProvider scp = new DefaultShardingConfigProvider();
            scp.addShardingConfigListener(configInnerLogListener);
            scp.setContextKey(getTentantAccountKey());
            return scp;
        });
    }

    @Override
    public Set<ShardingConfig> getConfigs() {
        return get().getConfigs();
    }

    @Override
    public ShardingConfig getConfig(String table) {
        return get().getConfig(table);
    }

    @Override
    public List<ShardingConfig> getConfigs(String tableName) {
        return get().getConfigs(tableName);
    }

    @Override
    public void addConfig(ShardingConfig sc) {
        get().addConfig(sc);
    }

    @Override
    public void addConfigs(ShardingConfig... scs) {
        get().addConfigs(scs);
    }

    @Override
    public ShardingConfig removeConfig(String tableName) {
        return get().removeConfig(tableName);
    }

    @Override
    public List<ShardingConfig> removeConfigs(String tableName) {
        return get().removeConfigs(tableName);
    }

    @Override
    public void clearConfig() {
        get().clearConfig();
    }

    @Override
    public void addShardingConfigListener(ShardingConfigListener scl) {
        get().addShardingConfigListener(scl);
    }

    @Override
    public void removeShardingConfigListener(ShardingConfigListener scl) {
        get().removeShardingConfigListener(scl);
    }

    /**
     * Only changes the provider of the current key, which already received that key as context key
     * when it was created.
     */
    @Override
    public void setContextKey(String contextKey) {
        get().setContextKey(contextKey);
    }

    @Override
    public String getContextKey() {
        return get().getContextKey();
    }

    /**
     * Only reports configs of the current tenant and account, not those of other keys.
     */
    @Override
    public boolean hasEnabledShardingConfig() {
        return get().hasEnabledShardingConfig();
    }

    @Override
    public void replaceConfigs(String tableName, ShardingConfig... scs) {
        get().replaceConfigs(tableName, scs);
    }

}
