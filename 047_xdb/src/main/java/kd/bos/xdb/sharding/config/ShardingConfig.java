/*
 * Declares what every sharding config exposes, plus static factories that build one. table creates
 * a MainTableConfig and childrenTable creates a ChildrenTableConfig tied to a parent. The
 * overloads without isMock pass false, so the strategy of a main table is initialised.
 */
package kd.bos.xdb.sharding.config;

import java.util.Map;

import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public interface ShardingConfig {

    String getName();

    int getLevel();

    String[] getShardingFields();

    boolean isIndexPK();

    void setIndexPK(boolean indexPK);

    String getTable();

    ShardingStrategy getShardingStrategy();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    <T> T getAttribute(String key);

    <T> void setAttribute(String key, T value);

    Map<String, ShardingConfig> getChildrenConfigMap();

    ShardingConfigOptions getOptions();

    /**
     * Passing isMock as true builds the config without calling the strategy's initConfig.
     */
    static ShardingConfig table(String name, String table, FieldDefine[] shardingFieldDefines, ShardingStrategy shardingStrategy, DataRowsRange dataRowsRange, IndexDefine[] indexDefines, boolean isMock) {
        return new MainTableConfig(name, table, shardingFieldDefines, shardingStrategy, dataRowsRange, indexDefines, isMock);
    }

    static ShardingConfig table(String name, String table, FieldDefine[] shardingFieldDefines, ShardingStrategy shardingStrategy, DataRowsRange dataRowsRange, IndexDefine[] indexDefines) {
        return table(name, table, shardingFieldDefines, shardingStrategy, dataRowsRange, indexDefines, false);
    }

    static ShardingConfig childrenTable(String name, String table, String joinField, String parentField, ShardingConfig parent) {
        return childrenTable(name, table, joinField, parentField, parent, false);
    }

    static ShardingConfig childrenTable(String name, String table, String joinField, String parentField, ShardingConfig parent, boolean isMock) {
        ShardingConfig childrenConfig = new ChildrenTableConfig(name, table, joinField, parentField, parent, isMock);
        // The child copies the parent's enabled flag once, at creation. This code does not mirror
        // later changes to the parent onto the child.
        childrenConfig.setEnabled(parent.isEnabled());
        return childrenConfig;
    }
}
