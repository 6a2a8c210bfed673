package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/**
 * A column and the value a saved row writes to it (an oid, a language).
 */
public interface IColumnValuePair {

    DbMetadataColumn getColumn();

    Object getValue();
}
