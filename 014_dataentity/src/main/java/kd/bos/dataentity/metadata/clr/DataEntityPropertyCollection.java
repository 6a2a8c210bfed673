/*
 * Keeps an entity type's properties as a list in the order they were added, plus a map from each
 * lower-cased name to its property, so name lookups ignore case while iteration keeps ordinal
 * order. add is the one path that fills both; get and containsKey read only the map, and the three
 * typed filters walk the list. A property's position here matches the ordinal
 * DynamicObjectType.registerProperty gives it, because that ordinal is the list size just before
 * the add.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * The properties of an entity type in ordinal order, also found by name regardless of case (the
 * language rows' "localeid" is asked for as "LocaleId" too).
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = -3213377458718359137L;

    /**
     * Keyed by lower-cased name; a later property whose name differs only in case replaces the
     * earlier one here, while both stay in the list.
     */
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    @Override
    public boolean add(IDataEntityProperty property) {
        // The map is written first, so a property with a null name throws NullPointerException
        // here before the list changes.
        byName.put(property.getName().toLowerCase(), property);
        return super.add(property);
    }

    /**
     * The property of that name, or null.
     */
    public IDataEntityProperty get(String name) {
        // Lower-casing the query as well lets "LocaleId" and "localeid" find the same entry; a
        // null name returns null instead of throwing.
        return name == null ? null : byName.get(name.toLowerCase());
    }

    public boolean containsKey(String name) {
        return name != null && byName.containsKey(name.toLowerCase());
    }

    /**
     * With onlyDbProperty, properties kept out of the database (DbIgnore) are left out.
     */
    public List<ISimpleProperty> getSimpleProperties(boolean onlyDbProperty) {
        List<ISimpleProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            // A simple property is kept unless onlyDbProperty is set and it is a
            // DynamicSimpleProperty flagged DbIgnore; simple properties of other classes always
            // pass.
            if (p instanceof ISimpleProperty
                    && !(onlyDbProperty && p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isDbIgnore())) {
                list.add((ISimpleProperty) p);
            }
        }
        return list;
    }

    public List<IComplexProperty> getComplexProperties(boolean onlyDbProperty) {
        List<IComplexProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof IComplexProperty) {
                list.add((IComplexProperty) p);
            }
        }
        return list;
    }

    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        List<ICollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ICollectionProperty) {
                list.add((ICollectionProperty) p);
            }
        }
        return list;
    }
}
