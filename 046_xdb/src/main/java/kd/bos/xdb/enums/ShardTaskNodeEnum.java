/*
 * Lists the task nodes as constants. Each node pairs a lowercase string key with a localized label
 * from the bos-xdb-manager bundle. ShardTaskRepository.setNextTaskNode and setTaskWarningstatus
 * take these constants to move a task between nodes.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * sharding task node enum
 */
public enum ShardTaskNodeEnum {

    /**
     * 集群锁表
     */
    CLUSTERTBLOCK("clustertblock", new MultiLangEnumBridge("bos-xdb-manager", "ShardTaskNodeEnum_0", "集群锁表")),

    /**
     * 集群解锁
     */
    CLUSTERTBUNLOCK("clustertbunlock", new MultiLangEnumBridge("bos-xdb-manager", "ShardTaskNodeEnum_1", "集群解锁")),
    /**
     * 分片分析
     */
    SLICEANALYSIS("sliceanalysis", new MultiLangEnumBridge("bos-xdb-manager", "ShardTaskNodeEnum_2", "分片分析")),
    /**
     * 数据迁移
     */
    DATAMOVE("datamove", new MultiLangEnumBridge("bos-xdb-manager", "ShardTaskNodeEnum_3", "数据迁移"));

    ShardTaskNodeEnum(String key, MultiLangEnumBridge bridge) {
        this.key = key;
        this.multiLangBridge = bridge;
    }

    private String key;
    private MultiLangEnumBridge multiLangBridge;

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return multiLangBridge.loadKDString();
    }

    /**
     * Compares with the stored key through key.equals, so a null argument returns null rather than
     * throwing. Matching is case-sensitive: from("datamove") gives DATAMOVE, while
     * from("DataMove") gives null.
     */
    public static ShardTaskNodeEnum from(String key) {
        for (ShardTaskNodeEnum type : ShardTaskNodeEnum.values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }
}
