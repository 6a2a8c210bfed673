package kd.bos.archive.enums;

/**
 * How a config picks its rows: its filter condition (DEFAULT), or an entity or table plugin.
 */
public enum ArchiveConfigConditionTypeEnum {
    DEFAULT("0"),
    ENTITYPLUGIN("1"),
    TABLEPLUGIN("2");

    private final String key;

    ArchiveConfigConditionTypeEnum(String key) {
        this.key = key;
    }

    /**
     * Null for an unknown or null key.
     */
    public static ArchiveConfigConditionTypeEnum from(String key) {
        for (ArchiveConfigConditionTypeEnum type : values())
            if (type.key.equals(key)) return type;
        return null;
    }

    public String getKey() {
        return key;
    }
}
