/*
 * Two moving modes, each tied to a short string key and a localized display name.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum ArchiveConfigMovingTypeEnum {
    ARCHIVE("0", new MultiLangEnumBridge("bos-xdb-manager", "ArchiveConfigMovingTypeEnum_0", "归档")),
    CLEAR("1", new MultiLangEnumBridge("bos-xdb-manager", "ArchiveConfigMovingTypeEnum_1", "清理"));

    private String key;
    private MultiLangEnumBridge multiLangBridge;

    ArchiveConfigMovingTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Linear scan with an exact, case-sensitive match; an unknown key or null returns null,
     * because the constant's key is the receiver of equals.
     */
    public static ArchiveConfigMovingTypeEnum from(String key) {
        for(ArchiveConfigMovingTypeEnum type : ArchiveConfigMovingTypeEnum.values())
            if(type.key.equals(key)) return type;
        return null;
    }

    public String getKey() {
        return key;
    }

    /**
     * Resolves the localized text through the bridge on every call instead of caching it in the
     * constant.
     */
    public String getValue() {
        return multiLangBridge.loadKDString();
    }
}
