package kd.bos.dataentity.entity;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * An entity: an object of an entity type, with its state.
 */
public abstract class DataEntityBase implements Serializable {
    private static final long serialVersionUID = 3284717046516146367L;

    private final DataEntityState dataEntityState = new DataEntityState();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public abstract IDataEntityType getDataEntityType();
}
