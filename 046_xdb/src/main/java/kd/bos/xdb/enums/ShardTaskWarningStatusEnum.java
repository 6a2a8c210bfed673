/*
 * Same pattern as the task status: key "0" is NORMAL and key "1" is TIMEOUT. Labels come from
 * "bos-xdb-manager" under "ShardTaskWarningStatusEnum_" plus the key.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Warning status of a sharding task: a node that stays unexecuted too long is marked TIMEOUT.
 */
public enum ShardTaskWarningStatusEnum {

    NORMAL("0", new MultiLangEnumBridge("bos-xdb-manager", "ShardTaskWarningStatusEnum_0", "正常")),
    TIMEOUT("1", new MultiLangEnumBridge("bos-xdb-manager", "ShardTaskWarningStatusEnum_1", "超时"));

    ShardTaskWarningStatusEnum(String key, MultiLangEnumBridge bridge) {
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
     * An unknown or null key returns null, not NORMAL.
     */
    public static ShardTaskWarningStatusEnum from(String key) {
        for (ShardTaskWarningStatusEnum type : ShardTaskWarningStatusEnum.values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }
}
