package kd.bos.dataentity.metadata.database;

/**
 * The columns of a table, found by name regardless of case.
 */
public class DbMetadataColumnCollection extends DbMetadataCollection<DbMetadataColumn> {
    private static final long serialVersionUID = 4712870066906331424L;
}
