/*
 * Maps each kind of table move to its text key and back.
 */
package kd.bos.archive.enums;

/**
 * The kinds of table move in a split task.
 */
public enum ArchiveSubTaskTypeEnum {
    SAME("same"),
    CROSS("cross"),
    CLEAN("clean");

    private final String key;

    ArchiveSubTaskTypeEnum(String key) {
        this.key = key;
    }

    /**
     * Matches the key exactly, case included. An unknown or null key gives null, never an
     * exception.
     */
    public static ArchiveSubTaskTypeEnum from(String key) {
        for (ArchiveSubTaskTypeEnum type : values())
            if (type.key.equals(key)) return type;
        return null;
    }

    public String getKey() {
        return key;
    }
}
