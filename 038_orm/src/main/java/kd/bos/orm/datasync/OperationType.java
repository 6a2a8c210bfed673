package kd.bos.orm.datasync;

/**
 * The kind of a captured write.
 */
public enum OperationType {
    INSERT, UPDATE, DELETE
}
