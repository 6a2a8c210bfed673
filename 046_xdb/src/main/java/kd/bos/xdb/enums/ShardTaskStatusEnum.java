/*
 * Each status pairs the key stored in the status columns, "0" to "6", with a label. The label
 * comes through MultiLangEnumBridge from the "bos-xdb-manager" resources, under
 * "ShardTaskStatusEnum_" plus the key, with the given text as its default.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Status of a sharding task or of one of its progress rows (t_cbs_shard_task.ftaskstatus, t_cbs_shard_progress.ftaskstatus).
 */
public enum ShardTaskStatusEnum {

    UNEXECUTED("0", new MultiLangEnumBridge("bos-xdb-manager", "ShardTaskStatusEnum_0", "未执行")),
    EXECUTING("1", new MultiLangEnumBridge("bos-xdb-manager", "ShardTaskStatusEnum_1", "执行中")),
    PAUSE("2", new MultiLangEnumBridge("bos-xdb-manager", "ShardTaskStatusEnum_2", "暂停中")),
    SUSPENDED("3", new MultiLangEnumBridge("bos-xdb-manager", "ShardTaskStatusEnum_3", "已暂停")),
    TERMINATED("4", new MultiLangEnumBridge("bos-xdb-manager", "ShardTaskStatusEnum_4", "已终止")),
    SUCCESS("5", new MultiLangEnumBridge("bos-xdb-manager", "ShardTaskStatusEnum_5", "成功")),
    FAILED("6", new MultiLangEnumBridge("bos-xdb-manager", "ShardTaskStatusEnum_6", "失败"));

    /**
     * The key is what rows hold, and from maps it back to a constant. Changing a key leaves rows
     * already written with the old key mapping to null.
     */
    ShardTaskStatusEnum(String key, MultiLangEnumBridge bridge) {
        this.key = key;
        this.multiLangBridge = bridge;
    }

    private String key;
    private MultiLangEnumBridge multiLangBridge;

    public String getKey() {
        return this.key;
    }

    /**
     * The label is loaded through the bridge on every call, not cached in the constant.
     */
    public String getValue() {
        return multiLangBridge.loadKDString();
    }

    /**
     * A linear search of values(). An unknown key or null gives null rather than an exception, so
     * callers must check the result.
     */
    public static ShardTaskStatusEnum from(String key) {
        for (ShardTaskStatusEnum type : ShardTaskStatusEnum.values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }
}
