package kd.bos.orm.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * An entity a query reaches by a property path from its main entity (the main entity itself, an
 * entry, a referenced entity, or an entity joined by a join filter), named by its full object
 * name ("bill", "bill.entry", "bill.customer"). joinProperty links it to its parent (null for the
 * main entity and joined entities).
 */
public class EntityItem {

    public final IDataEntityType entityType;
    public final EntityItemProperty joinProperty;
    private final String fullObjectName;
    private final Map<String, EntityItemProperty> propertyItems = new HashMap<>();

    public EntityItem(String fullObjectName, IDataEntityType entityType, EntityItemProperty joinProperty) {
        this.fullObjectName = fullObjectName.toLowerCase();
        this.entityType = entityType;
        this.joinProperty = joinProperty;
    }

    public String getFullObjectName() {
        return fullObjectName;
    }

    public EntityItem getParent() {
        return joinProperty == null ? null : joinProperty.getParentEntityItem();
    }

    /**
     * The property of that name (any case), or null.
     */
    public EntityItemProperty getPropertyItem(String propertyName) {
        String key = propertyName.toLowerCase();
        EntityItemProperty item = propertyItems.get(key);
        if (item == null) {
            IDataEntityProperty p = entityType.getProperties().get(propertyName);
            if (p == null) {
                return null;
            }
            item = new EntityItemProperty(p.getName(), p, this);
            propertyItems.put(key, item);
        }
        return item;
    }

    /**
     * The table name: the type's alias, else its name.
     */
    public String getTableName() {
        String alias = entityType.getAlias();
        return alias == null || alias.isEmpty() ? entityType.getName() : alias;
    }

    @Override
    public String toString() {
        return fullObjectName;
    }
}
