package kd.bos.dataentity.metadata.database;

import java.sql.Types;

import kd.bos.dataentity.entity.AutoSync;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * The column of a simple property.
 */
public class SimplePropertyMap extends DataEntityMetadataMapBase<ISimpleProperty> {
    private DbMetadataColumn dbColumn;

    public ISimpleProperty getDataEntityProperty() {
        return getMapSource();
    }

    void setDataEntityProperty(ISimpleProperty property) {
        setMapSource(property);
    }

    public DbMetadataColumn getDbColumn() {
        return dbColumn;
    }

    void setDbColumn(DbMetadataColumn dbColumn) {
        this.dbColumn = dbColumn;
    }

    /**
     * The property's java.sql.Types code; Types.OTHER when it gives none (0).
     */
    public int getDbType() {
        int dbType = getMapSource().getDbType();
        return dbType == 0 ? Types.OTHER : dbType;
    }

    public boolean isEncrypt() {
        return getMapSource().isEncrypt();
    }

    public boolean isPrimaryKey() {
        return getMapSource().isPrimaryKey();
    }

    public boolean isEnableNull() {
        return getMapSource().isEnableNull();
    }

    public String getTableGroup() {
        return getMapSource().getTableGroup();
    }

    public AutoSync getAutoSync() {
        return AutoSync.Never;
    }

    /**
     * No property of this model is a row version, so none maps to a version column.
     */
    public boolean isVersionProperty() {
        return false;
    }
}
