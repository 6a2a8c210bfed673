/*
 * Task statuses, each keyed by a single-digit string and given a localized label. The from/getKey
 * pair converts between the stored key and the constant.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum ArchiveTaskStatusEnum {
    /**
     * The keys are strings, not numbers: "0" through "6" in declaration order.
     */
    UNEXECUTED("0", new MultiLangEnumBridge("bos-archive", "ArchiveTaskStatusEnum_0", "待执行")),
    EXECUTING("1", new MultiLangEnumBridge("bos-archive", "ArchiveTaskStatusEnum_1", "执行中")),
    SUCCESS("2", new MultiLangEnumBridge("bos-archive", "ArchiveTaskStatusEnum_2", "成功")),
    FAILED("3", new MultiLangEnumBridge("bos-archive", "ArchiveTaskStatusEnum_3", "失败")),
    TERMINATED("4", new MultiLangEnumBridge("bos-archive", "ArchiveTaskStatusEnum_4", "已终止")),
    PAUSE("5", new MultiLangEnumBridge("bos-archive", "ArchiveTaskStatusEnum_5", "暂停中")),
    SUSPENDED("6", new MultiLangEnumBridge("bos-archive", "ArchiveTaskStatusEnum_6", "已暂停"));

    private String key;
    private MultiLangEnumBridge multiLangBridge;

    ArchiveTaskStatusEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Compares strings, so from("2") returns SUCCESS, while from("02"), from("7") or from(null)
     * fall through the loop and return null.
     */
    public static ArchiveTaskStatusEnum from(String key) {
        for(ArchiveTaskStatusEnum type : ArchiveTaskStatusEnum.values())
            if(type.key.equals(key)) return type;
        return null;
    }

    public String getKey() {
        return key;
    }

    /**
     * Each call resolves the label through the bridge; nothing is cached on the constant.
     */
    public String getValue() {
        return multiLangBridge.loadKDString();
    }
}
