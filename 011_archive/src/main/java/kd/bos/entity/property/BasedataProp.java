// The entity layer (kd.bos.entity) as 011_archive loads it by name (ArchiveUtil): a property referring to a base data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A property whose value is a row of a base data entity.
 */
public class BasedataProp extends DynamicProperty {
    private final IDataEntityType complexType;

    public BasedataProp(String name, IDataEntityType complexType) {
        super(name, Object.class, null);
        this.complexType = complexType;
    }

    public IDataEntityType getComplexType() {
        return complexType;
    }
}
