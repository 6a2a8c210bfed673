package kd.bos.dataentity.metadata;

/**
 * What saving does with a row.
 */
public enum RowOperateType {
    Insert, Update, Delete
}
