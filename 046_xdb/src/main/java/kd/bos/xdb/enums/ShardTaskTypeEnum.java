/*
 * Defines two task types, enabling sharding and restoring it. Each pairs a lowercase key with a
 * label that getValue loads from the bos-xdb-manager bundle on every call.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * sharding task type enum
 */
public enum ShardTaskTypeEnum {

    /**
     * 分片启用
     */
    SHARDENABLE("shardenable", new MultiLangEnumBridge("bos-xdb-manager", "ShardTaskTypeEnum_0", "分片启用")),

    /**
     * 分片还原
     */
    SHARDDISABLE("sharddisable", new MultiLangEnumBridge("bos-xdb-manager", "ShardTaskTypeEnum_1", "分片还原"));

    ShardTaskTypeEnum(String key, MultiLangEnumBridge bridge) {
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
     * Returns null for any key other than "shardenable" or "sharddisable", and also for null.
     */
    public static ShardTaskTypeEnum from(String key) {
        for (ShardTaskTypeEnum type : ShardTaskTypeEnum.values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }
}
