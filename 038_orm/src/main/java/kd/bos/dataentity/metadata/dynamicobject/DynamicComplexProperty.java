package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property referring to an entity of another type (base data); the referenced key is kept in the
 * simple property named refIdPropName.
 */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    private static final long serialVersionUID = 1L;

    private final IDataEntityType complexType;
    private final String refIdPropName;

    public DynamicComplexProperty(String name, IDataEntityType complexType, String refIdPropName) {
        super(name, DynamicObjectType.class, null);
        this.complexType = complexType;
        this.refIdPropName = refIdPropName;
    }

    @Override
    public IDataEntityType getComplexType() {
        return complexType;
    }

    @Override
    public String getRefIdPropName() {
        return refIdPropName;
    }
}
