package kd.bos.dataentity.entity;

/**
 * When a column's value is read back from the database after a save; only Never is used.
 */
public enum AutoSync {
    Never
}
