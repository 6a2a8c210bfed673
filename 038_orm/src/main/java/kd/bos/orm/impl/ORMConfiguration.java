package kd.bos.orm.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.util.ConfigurationUtil;

/**
 * The ORM's settings and its entity types: the types registered by name (ORM.setDataEntityType),
 * found by a full object name ("bill.entry" is the entry of bill) and told apart as entries,
 * language rows and their properties.
 */
public class ORMConfiguration {

    static final Map<String, IDataEntityType> entityTypes = new ConcurrentHashMap<>();

    private static final String MULTI_LANG = "multilanguagetext";

    public static boolean useSingleLang() {
        return ConfigurationUtil.getBoolean("orm.singlelang", false);
    }

    public static boolean isQFilterCheckParameterType() {
        return ConfigurationUtil.getBoolean("orm.qfilter.checkparametertype", true);
    }

    public static boolean isQFilterAutoConvertParameterType() {
        return ConfigurationUtil.getBoolean("orm.qfilter.autoconvertparametertype", true);
    }

    /**
     * The type of a full object name: the registered type of its first part (cache first), then
     * the item or referenced type of each further part.
     */
    public static IDataEntityType innerGetDataEntityType(String fullObjectName, Map<String, IDataEntityType> cache) {
        String[] parts = fullObjectName.split("\\.");
        String key = parts[0].toLowerCase();
        IDataEntityType dt = cache == null ? null : cache.get(key);
        if (dt == null) {
            dt = entityTypes.get(key);
        }
        if (dt == null) {
            throw new ORMArgInvalidException("??????", "entity type not found: " + parts[0]);
        }
        for (int i = 1; i < parts.length; i++) {
            IDataEntityProperty p = dt.getProperties().get(parts[i]);
            if (p instanceof ICollectionProperty) {
                dt = ((ICollectionProperty) p).getItemType();
            } else if (p instanceof kd.bos.dataentity.metadata.IComplexProperty) {
                dt = ((kd.bos.dataentity.metadata.IComplexProperty) p).getComplexType();
            } else {
                throw new ORMArgInvalidException("??????", "entity type not found: " + fullObjectName);
            }
        }
        return dt;
    }

    /**
     * An entry's row type: the item type of a collection property of its parent (language rows
     * excepted).
     */
    public static boolean isEntryEntityType(IDataEntityType dt) {
        if (dt == null || dt.getParent() == null) {
            return false;
        }
        if (dt instanceof IEntryType) {
            return true;
        }
        for (ICollectionProperty cp : dt.getParent().getProperties().getCollectionProperties(false)) {
            if (cp.getItemType() == dt && !MULTI_LANG.equals(cp.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An entry of an entry.
     */
    public static boolean isSubEntityType(IDataEntityType dt) {
        return isEntryEntityType(dt) && isEntryEntityType(dt.getParent());
    }

    /**
     * A property of an entity's language rows.
     */
    public static boolean isMultiLangPropertyType(IDataEntityProperty dp) {
        IDataEntityType parent = dp == null ? null : dp.getParent();
        if (parent == null || parent.getParent() == null) {
            return false;
        }
        IDataEntityProperty lang = parent.getParent().getProperties().get(MULTI_LANG);
        return lang instanceof ICollectionProperty && ((ICollectionProperty) lang).getItemType() == parent;
    }

    /**
     * A language property that the main table also holds (its fallback value).
     */
    public static boolean isGLPropertyType(IDataEntityType dt, String propertyName) {
        IDataEntityProperty p = dt.getProperties().get(propertyName);
        return p != null && !p.isDbIgnore();
    }

    /**
     * A property's column: its alias, else its name.
     */
    public static String getColumnName(IDataEntityProperty p) {
        String alias = p.getAlias();
        return alias == null || alias.isEmpty() ? p.getName() : alias;
    }
}
