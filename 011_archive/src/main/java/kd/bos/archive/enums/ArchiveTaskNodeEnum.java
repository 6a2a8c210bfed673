/*
 * Task nodes, each with a lower-case string key and a localized label. The from/getKey pair
 * converts between the stored key and the constant, and getValue gives display text.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum ArchiveTaskNodeEnum {
    TBSTRUCTCHK("tbstructchk", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_0", "结构迁移")),
    PKINSERT("pkinsert", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_1", "pk数据生成")),
    DATAMOVE("datamove", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_2", "同库迁移")),
    DATACLEAN("dataclean", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_5", "数据清理")),
    CROSSMOVE("crossmove", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_3", "跨库迁移")),
    DATAMIGRATE("datamigrate", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_6", "数据迁移")),
    TEMPCLEAN("tempclean", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_4", "临时数据清理"));

    private String key;
    private MultiLangEnumBridge multiLangBridge;

    ArchiveTaskNodeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * The match must be exact: from("datamove") gives DATAMOVE, but from("DataMove") and
     * from(null) both give null, so callers must handle a null result.
     */
    public static ArchiveTaskNodeEnum from(String key) {
        for(ArchiveTaskNodeEnum type : ArchiveTaskNodeEnum.values())
            if(type.key.equals(key)) return type;
        return null;
    }

    public String getKey() {
        return key;
    }

    /**
     * The label is looked up each time through the bridge, so it follows the current language
     * rather than the one in use when the enum loaded.
     */
    public String getValue() {
        return multiLangBridge.loadKDString();
    }
}
