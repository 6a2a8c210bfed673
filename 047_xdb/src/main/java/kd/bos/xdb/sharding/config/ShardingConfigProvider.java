/*
 * Declares a registry of sharding configs. It supports lookup by a table name, adding, removing,
 * replacing and clearing configs, change listeners, a context key, and a check for whether any
 * enabled config exists.
 */
package kd.bos.xdb.sharding.config;

import java.util.List;
import java.util.Set;

public interface ShardingConfigProvider {
    Set<ShardingConfig> getConfigs();

    ShardingConfig getConfig(String tableName);

    List<ShardingConfig> getConfigs(String table);

    void addConfig(ShardingConfig config);

    void addConfigs(ShardingConfig... configs);

    ShardingConfig removeConfig(String tableName);

    List<ShardingConfig> removeConfigs(String table);

    void replaceConfigs(String tableName, ShardingConfig... configs);

    void clearConfig();

    void addShardingConfigListener(ShardingConfigListener listener);

    void removeShardingConfigListener(ShardingConfigListener listener);

    void setContextKey(String key);
    String getContextKey();

    boolean hasEnabledShardingConfig();
}
