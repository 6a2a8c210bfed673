package kd.bos.dataentity.metadata.database;

import java.io.Serializable;

/**
 * Links a child table to its parent table: the child's column holding the parent's key.
 */
public class DbMetadataRelation implements Serializable {
    private static final long serialVersionUID = -8811434994950826196L;

    private DbMetadataColumn childColumn;
    private DbMetadataTable parentTable;

    public DbMetadataColumn getChildColumn() {
        return childColumn;
    }

    public void setChildColumn(DbMetadataColumn childColumn) {
        this.childColumn = childColumn;
    }

    public DbMetadataTable getParentTable() {
        return parentTable;
    }

    public void setParentTable(DbMetadataTable parentTable) {
        this.parentTable = parentTable;
    }
}
