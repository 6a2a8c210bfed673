package kd.bos.dataentity.entity;

import java.util.Arrays;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;

/**
 * An entity of a DynamicObjectType: its values stand in an array by property ordinal, read and
 * written through the type's properties (a write through a property marks it dirty when the value
 * changes).
 */
public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 4396413566322489939L;

    private final DynamicObjectType dt;
    private Object[] dataStorage;
    private Object parent;

    public DynamicObject(DynamicObjectType dt) {
        if (dt == null) {
            throw new ORMArgInvalidException("??????", ResManager.loadKDString("构造DynamicObject失败，构造参数:实体类型dt不能为空！", "DynamicObject_0", "bos-dataentity"));
        }
        this.dt = dt;
        this.dataStorage = new Object[dt.getProperties().size()];
    }

    public DynamicObjectType getDynamicObjectType() {
        return dt;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dt;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /**
     * The values by property ordinal; grows when the type got properties after this was made.
     */
    public Object[] getDataStorage() {
        int count = dt.getProperties().size();
        if (dataStorage.length < count) {
            dataStorage = Arrays.copyOf(dataStorage, count);
        }
        return dataStorage;
    }

    public Object get(String propertyName) {
        return property(propertyName).getValue(this);
    }

    public void set(String propertyName, Object value) {
        property(propertyName).setValue(this, value);
    }

    public Object getPkValue() {
        ISimpleProperty pk = dt.getPrimaryKey();
        return pk == null ? null : pk.getValue(this);
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty p = dt.getProperties().get(name);
        if (p == null) {
            throw new ORMArgInvalidException("??????", String.format(ResManager.loadKDString("实体类型%s中不存在名为%s的属性", "DynamicObject_1", "bos-dataentity"), dt.getName(), name));
        }
        return p;
    }
}
