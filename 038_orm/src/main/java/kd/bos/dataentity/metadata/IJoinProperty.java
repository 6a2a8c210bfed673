package kd.bos.dataentity.metadata;

/**
 * A property whose value is another entity's property value (not necessarily its key): a filter on
 * it compares with that property.
 */
public interface IJoinProperty extends IDataEntityProperty {

    IDataEntityProperty getJoinProperty();
}
