/*
 * Holds the tables an entity type maps to, in one collection created with the object and returned
 * live, so callers add tables through getTables.
 */
package kd.bos.dataentity.metadata.database;

import java.io.Serializable;

/**
 * The tables an entity type maps to.
 */
public class DbMetadataDatabase implements Serializable {
    private static final long serialVersionUID = -5146384318009564931L;

    private final DbMetadataCollection<DbMetadataTable> tables = new DbMetadataCollection<>();

    public DbMetadataCollection<DbMetadataTable> getTables() {
        return tables;
    }
}
