package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IMetadata;

/**
 * The database mapping of one piece of entity metadata (its map source): named and aliased as it.
 */
public abstract class DataEntityMetadataMapBase<T extends IMetadata> {
    private T mapSource;

    protected T getMapSource() {
        return mapSource;
    }

    protected void setMapSource(T mapSource) {
        this.mapSource = mapSource;
    }

    public String getName() {
        return mapSource.getName();
    }

    public String getAlias() {
        return mapSource.getAlias();
    }
}
