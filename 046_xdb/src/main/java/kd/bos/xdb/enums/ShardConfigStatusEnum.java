/*
 * Maps the four sharding config states to the string keys "0" to "3" and to localized display
 * names from the bos-xdb-manager bundle. from turns a stored key back into a constant, and
 * ShardConfigLoaderImpl treats only ENABLE and DISABLE as states where a table stays readable and
 * writable.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * sharding config status enum
 */
public enum ShardConfigStatusEnum {

    /**
     * 未启用
     */
    DISABLE("0", new MultiLangEnumBridge("bos-xdb-manager", "ShardConfigStatusEnum_0", "未启用")),

    /**
     * 启用中
     */
    ENABLING("1", new MultiLangEnumBridge("bos-xdb-manager", "ShardConfigStatusEnum_1", "启用中")),
    /**
     * 已启用
     */
    ENABLE("2", new MultiLangEnumBridge("bos-xdb-manager", "ShardConfigStatusEnum_2", "已启用")),
    /**
     * 还原中
     */
    DISANLING("3", new MultiLangEnumBridge("bos-xdb-manager", "ShardConfigStatusEnum_3", "还原中"));

    ShardConfigStatusEnum(String key, MultiLangEnumBridge bridge) {
        this.key = key;
        this.multiLangBridge = bridge;
    }

    private String key;
    private MultiLangEnumBridge multiLangBridge;

    public String getKey() {
        return this.key;
    }

    /**
     * The display text is loaded from the bridge on every call, so it follows the current
     * language.
     */
    public String getValue() {
        return multiLangBridge.loadKDString();
    }

    /**
     * Scans values() in order. An unknown or null key matches nothing and yields null, so callers
     * must check the result: from("2") gives ENABLE, but from("5") gives null.
     */
    public static ShardConfigStatusEnum from(String key) {
        for (ShardConfigStatusEnum type : ShardConfigStatusEnum.values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }
}
