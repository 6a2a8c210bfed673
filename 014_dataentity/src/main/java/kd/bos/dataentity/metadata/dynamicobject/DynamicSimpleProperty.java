/*
 * Extends a dynamic property with the column-level settings that the database mapping reads
 * through SimplePropertyMap: primary key, java.sql.Types code, encryption, nullability and table
 * group. It also carries the DbIgnore flag that DataEntityPropertyCollection filters on. Its
 * ISimpleProperty dirty flag is the entity state's flag at this property's ordinal, which is the
 * same flag setValue raises.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * A property holding one plain value (number, text, date...), stored in one column: its alias or
 * else its name. dbType 0 leaves the column's type to the value's Java type.
 */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private static final long serialVersionUID = 2404226578359553327L;

    private boolean primaryKey;
    /**
     * 0 means unset; SimplePropertyMap.getDbType reports 0 as Types.OTHER.
     */
    private int dbType;
    private boolean encrypt;
    /**
     * When true, only getSimpleProperties(true) leaves this property out; the other filters,
     * getPrimaryKey and the row-length estimate still see it.
     */
    private boolean dbIgnore;
    private boolean enableNull;
    private String tableGroup;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    @Override
    public void resetValue(Object dataEntity) {
        // Stores the default without setValue's comparison and then clears the flag, so after a
        // reset the property is never dirty, even if the value changed.
        setValueFast(dataEntity, getDefaultValue());
        setDirty(dataEntity, false);
    }

    /**
     * True when the value differs from the default.
     */
    @Override
    public boolean shouldSerializeValue(Object dataEntity) {
        // For example, with a default of 0 a value of 0 gives false and a value of 5 gives true; a
        // null value against a null default gives false.
        return !Objects.equals(getValueFast(dataEntity), getDefaultValue());
    }

    @Override
    public boolean isLocalizable() {
        return false;
    }

    @Override
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }

    @Override
    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    @Override
    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    @Override
    public void setDirty(Object dataEntity, boolean dirty) {
        ((DynamicObject) dataEntity).getDataEntityState().setDirty(getOrdinal(), dirty);
    }
}
