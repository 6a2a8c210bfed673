/*
 * Integer parsing helpers shared by the database-specific Imeta implementations.
 */
package kd.bos.archive.tablemanager.meta;

/**
 * What the database kinds' Imeta share.
 */
public abstract class MetaAbs implements Imeta {

    /**
     * A null value counts as zero, and surrounding blanks are trimmed. Any other non-numeric text
     * throws NumberFormatException.
     */
    protected static long parseLongNullAsZero(String value) {
        return value == null ? 0L : Long.parseLong(value.trim());
    }

    protected static int parseIntNullAsZero(String value) {
        return value == null ? 0 : Integer.parseInt(value.trim());
    }
}
