package kd.bos.orm.query;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A property of a query's entity item. For the property linking an entity item to its parent
 * (an entry or a reference), the parent's origin property is the parent's column holding the link
 * (its key for an entry, the reference id property for a reference).
 */
public class EntityItemProperty {

    private final String propertyName;
    private final IDataEntityProperty propertyType;
    private final EntityItem entityItem;
    private IDataEntityProperty parentOriginProperty;
    private EntityItem parentEntityItem;

    public EntityItemProperty(String propertyName, IDataEntityProperty propertyType, EntityItem entityItem) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
        this.entityItem = entityItem;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public IDataEntityProperty getPropertyType() {
        return propertyType;
    }

    public EntityItem getEntityItem() {
        return entityItem;
    }

    public IDataEntityProperty getParentOriginProperty() {
        return parentOriginProperty;
    }

    public EntityItem getParentEntityItem() {
        return parentEntityItem;
    }

    void setParent(EntityItem parentEntityItem, IDataEntityProperty parentOriginProperty) {
        this.parentEntityItem = parentEntityItem;
        this.parentOriginProperty = parentOriginProperty;
    }
}
