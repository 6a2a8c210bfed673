/*
 * Kinds of archive task, each with a lower-case string key and a localized label, resolved in the
 * same way as the other archive enums.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum ArchiveTaskTypeEnum {
    ARCHIVE("archive", new MultiLangEnumBridge("bos-archive", "ArchiveTaskTypeEnum_0", "归档存储")),
    UNARCHIVE("unarchive", new MultiLangEnumBridge("bos-archiver", "ArchiveTaskTypeEnum_1", "反归档")),
    DATASYNC("datasync", new MultiLangEnumBridge("bos-archiver", "ArchiveTaskTypeEnum_2", "数据同步")),
    DATACLEAN("dataclean", new MultiLangEnumBridge("bos-archiver", "ArchiveTaskTypeEnum_3", "归档清除"));

    private String key;
    private MultiLangEnumBridge multiLangBridge;

    ArchiveTaskTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Returns the constant whose key equals the argument exactly; from("archive") gives ARCHIVE,
     * and any other casing or a null key gives null.
     */
    public static ArchiveTaskTypeEnum from(String key) {
        for(ArchiveTaskTypeEnum type : ArchiveTaskTypeEnum.values())
            if(type.key.equals(key)) return type;
        return null;
    }

    public String getKey() {
        return key;
    }

    /**
     * The localized text comes from the bridge at call time.
     */
    public String getValue() {
        return multiLangBridge.loadKDString();
    }
}
