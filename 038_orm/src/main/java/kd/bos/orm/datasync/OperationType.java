package kd.bos.orm.datasync;

/**
 * The kind of a captured write.
 */
public enum OperationType {
    INSERT, UPDATE, DELETE;

    /**
     * The kind in lower case ("insert", "update", "delete"), as data sync's rows and logs carry it.
     */
    public String getName() {
        return name().toLowerCase();
    }
}
