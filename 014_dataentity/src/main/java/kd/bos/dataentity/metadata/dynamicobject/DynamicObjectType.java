/*
 * Defines an entity type at run time by registering properties one at a time. Each registration
 * stamps the property with the next ordinal and with this type as its parent. That ordinal is the
 * slot where each DynamicObject of the type keeps the property's value. createInstance fills those
 * slots with the defaults, and the dirty, empty, snapshot and from-database methods cast the
 * entity to DynamicObject and read or write its state object, so they expect entities built from
 * this type. The parent field links an entry's row type to the type that owns it.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * An entity type built at run time: a name (its table unless an alias is set) and the properties
 * registered on it, each given the next ordinal. Its instances are DynamicObjects holding the
 * properties' default values. An entry's row type names the entity type that owns it as parent.
 */
public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 8640474924213580473L;

    private String name;
    private String alias;
    /**
     * Ordinal order equals registration order, since each ordinal is the list size at the moment
     * of registration.
     */
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final List<ISimpleProperty> sortProperties = new ArrayList<>();
    private IDataEntityType parent;
    private Object dataEntityReferenceSchema;
    private String dbRouteKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The entity's display name (the types here carry none of their own: the name).
     */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(name);
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Adds the property as the type's last one; a name may be used once.
     */
    public <T extends DynamicProperty> T registerProperty(T property) {
        // A null property, or a name already present in any letter case (the collection compares
        // lower-cased names), is rejected with ORMArgInvalidException before anything changes.
        if (property == null || properties.containsKey(property.getName())) {
            throw new ORMArgInvalidException("??????", String.format(ResManager.loadKDString("注册属性失败，属性为空或实体类型%s中已存在同名属性", "DynamicObjectType_0", "bos-dataentity"), name));
        }
        // The ordinal is set before the add, so the first property gets 0 and the third gets 2;
        // the ordinal and the list index therefore agree.
        property.setOrdinal(properties.size());
        property.setParent(this);
        properties.add(property);
        return property;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public Object createInstance() {
        DynamicObject obj = new DynamicObject(this);
        Object[] storage = obj.getDataStorage();
        // Storage slots are indexed by ordinal; only DynamicProperty instances get their default
        // written, and other property kinds are skipped.
        for (IDataEntityProperty p : properties) {
            if (p instanceof DynamicProperty) {
                storage[p.getOrdinal()] = ((DynamicProperty) p).getDefaultValue();
            }
        }
        return obj;
    }

    @Override
    public Object createInstance(boolean shouldCheckAccessControl) {
        return createInstance();
    }

    /**
     * The bytes a row is reckoned to take: the sum of its simple properties' estimates.
     */
    public long getEstimatedRowLen() {
        long len = 0;
        // Passing false includes DbIgnore properties in the sum; for example, estimates of 8 and
        // 40 give 48, and a type with no simple properties gives 0.
        for (ISimpleProperty p : properties.getSimpleProperties(false)) {
            len += p.getEstimatedLen();
        }
        return len;
    }

    @Override
    public Object getDataEntityReferenceSchema() {
        return dataEntityReferenceSchema;
    }

    @Override
    public void setDataEntityReferenceSchema(Object schema) {
        this.dataEntityReferenceSchema = schema;
    }

    /**
     * The first simple property marked primary key, or null.
     */
    @Override
    public ISimpleProperty getPrimaryKey() {
        // Searches in ordinal order and includes DbIgnore properties; with two primary-key
        // properties the one registered first wins.
        for (ISimpleProperty p : properties.getSimpleProperties(false)) {
            if (p.isPrimaryKey()) {
                return p;
            }
        }
        return null;
    }

    @Override
    public List<ISimpleProperty> getSortProperties() {
        return sortProperties;
    }

    @Override
    public DataEntityTypeFlag getFlag() {
        return DataEntityTypeFlag.Class;
    }

    @Override
    public boolean isDirty(Object dataEntity) {
        // The cast means an entity of any other class throws ClassCastException; the same holds
        // for the other per-entity methods below.
        return ((DynamicObject) dataEntity).getDataEntityState().getDataEntityDirty();
    }

    @Override
    public boolean isEmpty(Object dataEntity) {
        // Empty only when every property reports empty, so a type with no properties treats any
        // entity as empty.
        for (IDataEntityProperty p : properties) {
            if (!p.isEmpty(dataEntity)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public DataEntityCacheType getCacheType() {
        return DataEntityCacheType.Cache;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public List<IDataEntityProperty> getDirtyProperties(Object dataEntity) {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : properties) {
            // Reads the per-ordinal flags raised by DynamicProperty.setValue or setDirty; values
            // written with setValueFast are therefore not listed.
            if (((DynamicObject) dataEntity).getDataEntityState().isDirty(p.getOrdinal())) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * A property is marked dirty only when its value changed, so both forms give the same list.
     */
    @Override
    public List<IDataEntityProperty> getDirtyProperties(Object dataEntity, boolean changedWhenUnequal) {
        return getDirtyProperties(dataEntity);
    }

    /**
     * Marks every simple property dirty, or none.
     */
    @Override
    public void setDirty(Object dataEntity, boolean dirty) {
        // Only simple properties are touched; the flags of complex and collection properties stay
        // as they were.
        for (ISimpleProperty p : properties.getSimpleProperties(false)) {
            p.setDirty(dataEntity, dirty);
        }
    }

    /**
     * Marks the entity as loaded from the database, with no changes yet.
     */
    @Override
    public void setFromDatabase(Object dataEntity) {
        ((DynamicObject) dataEntity).getDataEntityState().setFromDatabase(true);
        ((DynamicObject) dataEntity).getDataEntityState().clearDirty();
    }

    @Override
    public void setFromDatabase(Object dataEntity, boolean shouldCheckAccessControl) {
        setFromDatabase(dataEntity);
    }

    @Override
    public PkSnapshotSet getPkSnapshot(Object dataEntity) {
        return ((DynamicObject) dataEntity).getDataEntityState().getPkSnapshotSet();
    }

    @Override
    public void setPkSnapshot(Object dataEntity, PkSnapshotSet pkSnapshotSet) {
        ((DynamicObject) dataEntity).getDataEntityState().setPkSnapshotSet(pkSnapshotSet);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    /**
     * Set by whoever builds an entry's row type; registerProperty sets the parent of properties,
     * not of types.
     */
    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public Object getParent(Object dataEntity) {
        // Returns the entity's own parent object, which is distinct from the type-level
        // getParent() above.
        return ((DynamicObject) dataEntity).getParent();
    }

    @Override
    public List<IDataEntityProperty> getJsonSerializerProperties() {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : properties) {
            // Keeps ordinal order, filtered by each property's own isJsonSerialize.
            if (p.isJsonSerialize()) {
                list.add(p);
            }
        }
        return list;
    }

    @Override
    public boolean isFullIndexDataSynced() {
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
