/*
 * Reads and writes one value slot of a DynamicObject's storage array, at the ordinal that
 * DynamicObjectType.registerProperty assigns along with this property as parent. The type's
 * createInstance writes the default directly into the slot. resetDTValue restores the default
 * through setValue, so a reset counts as a change.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property of a DynamicObjectType. Its value stands in the entity's storage at the property's
 * ordinal (given when the type registers it). setValue marks the property dirty on the entity when
 * the value changes; setValueFast only stores.
 */
public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = -7374447620316286358L;

    private String name;
    private String alias;
    private Class<?> propertyType;
    private Object defaultValue;
    private boolean readOnly;
    /**
     * Stays -1 until registerProperty sets it; any read or write before then throws
     * ArrayIndexOutOfBoundsException on the storage array.
     */
    private int ordinal = -1;
    private IDataEntityType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public boolean hasDefaultValue() {
        // A null default counts as none, so a property whose default is null reports false.
        return defaultValue != null;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).getDataStorage()[ordinal];
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).getDataStorage()[ordinal] = value;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return getValueFast(dataEntity);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        Object[] storage = ((DynamicObject) dataEntity).getDataStorage();
        // Objects.equals treats two nulls as equal, so writing null over null leaves the flag
        // untouched, while writing "a" over null stores the value and marks the property dirty.
        if (!Objects.equals(storage[ordinal], value)) {
            storage[ordinal] = value;
            ((DynamicObject) dataEntity).getDataEntityState().setDirty(ordinal, true);
        }
    }

    /**
     * Sets the entity's value back to the property's default.
     */
    public void resetDTValue(Object dataEntity) {
        // Goes through setValue, so resetting a value that had changed marks the property dirty
        // instead of clearing the flag; DynamicSimpleProperty.resetValue stores the default and
        // clears the flag instead.
        setValue(dataEntity, defaultValue);
    }

    /**
     * No value, or an empty text.
     */
    @Override
    public boolean isEmpty(Object dataEntity) {
        Object value = getValueFast(dataEntity);
        // For example, "" is empty but " " is not, and 0 is not empty.
        return value == null || (value instanceof String && ((String) value).isEmpty());
    }

    @Override
    public String toString() {
        return name;
    }
}
