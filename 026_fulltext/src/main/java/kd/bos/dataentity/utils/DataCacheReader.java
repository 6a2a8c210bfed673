package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * The entity types of this node by entity number, as the metadata loader puts them.
 */
public class DataCacheReader {
    private static final DataCacheReader INSTANCE = new DataCacheReader();

    private final Map<String, DynamicObjectType> types = new ConcurrentHashMap<>();

    private DataCacheReader() {
    }

    public static DataCacheReader get() {
        return INSTANCE;
    }

    public void put(DynamicObjectType type) {
        types.put(type.getName(), type);
    }

    /**
     * The entity's type; an unknown number throws.
     */
    public DynamicObjectType getDataEntityType(String number) {
        DynamicObjectType type = types.get(number);
        if (type == null) {
            throw new KDException(BosErrorCode.findPropertyFailed, new Object[] { "entity type not found: " + number });
        }
        return type;
    }

    /**
     * The entity's type to read the given properties from (the whole type holds them).
     */
    public DynamicObjectType getSubDataEntityType(String number, Collection<String> properties) {
        return getDataEntityType(number);
    }
}
