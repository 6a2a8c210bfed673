package kd.bos.dataentity.metadata;

/**
 * A property holding one entity of another type (a reference); its id is kept in the property
 * named by getRefIdPropName.
 */
public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();

    String getRefIdPropName();
}
