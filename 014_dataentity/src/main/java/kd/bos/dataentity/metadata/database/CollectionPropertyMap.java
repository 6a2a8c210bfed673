/*
 * Ties an entry (collection) property to how its rows are stored: the map of the rows' own entity
 * type, and the column in the rows' table that carries the owning entity's key. The setters are
 * package-private, so only code in this package fills an instance, and getName and getAlias come
 * from the entry property through the base class.
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.ICollectionProperty;

/**
 * The mapping of an entry: its rows' type map and the rows' column holding the parent's key.
 */
public class CollectionPropertyMap extends DataEntityMetadataMapBase<ICollectionProperty> {
    private DataEntityTypeMap collectionItemPropertyTypeMap;
    private DbMetadataColumn parentColumn;

    public ICollectionProperty getDataEntityProperty() {
        return getMapSource();
    }

    void setDataEntityProperty(ICollectionProperty property) {
        setMapSource(property);
    }

    public DataEntityTypeMap getCollectionItemPropertyTypeMap() {
        return collectionItemPropertyTypeMap;
    }

    void setCollectionItemPropertyTypeMap(DataEntityTypeMap map) {
        this.collectionItemPropertyTypeMap = map;
    }

    public DbMetadataColumn getParentColumn() {
        return parentColumn;
    }

    void setParentColumn(DbMetadataColumn parentColumn) {
        this.parentColumn = parentColumn;
    }
}
