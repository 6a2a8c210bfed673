/*
 * Pairs a reference (complex) property with the map of the type it refers to and with the property
 * holding the referenced entity's id. getName and getAlias are those of the reference property
 * itself, through the base class. The setters are package-private, so only this package fills an
 * instance.
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The mapping of a reference property: the referenced type's map and the property holding the id.
 */
public class ComplexPropertyMap extends DataEntityMetadataMapBase<IComplexProperty> {
    private IDataEntityProperty refIdProperty;
    private DataEntityTypeMap complexPropertyTypeMap;

    public IComplexProperty getDataEntityProperty() {
        return getMapSource();
    }

    void setDataEntityProperty(IComplexProperty property) {
        setMapSource(property);
    }

    public IDataEntityProperty getRefIdProperty() {
        return refIdProperty;
    }

    void setRefIdProperty(IDataEntityProperty refIdProperty) {
        this.refIdProperty = refIdProperty;
    }

    public DataEntityTypeMap getComplexPropertyTypeMap() {
        return complexPropertyTypeMap;
    }

    void setComplexPropertyTypeMap(DataEntityTypeMap complexPropertyTypeMap) {
        this.complexPropertyTypeMap = complexPropertyTypeMap;
    }
}
