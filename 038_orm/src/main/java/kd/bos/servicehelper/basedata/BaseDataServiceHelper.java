package kd.bos.servicehelper.basedata;

import kd.bos.orm.impl.ORMConfiguration;

/**
 * The base data service of the entity layer, as 038_orm's QMatches loads it by name: whether a
 * property is matched by the database's own full-text search.
 */
public class BaseDataServiceHelper {

    /**
     * A property is a database full-text field when its entity type names it among its full index
     * fields (the fields the type's table keeps a full-text index of); names ignore case.
     */
    public static boolean isDBFulltext(String entityNumber, String propertyNumber) {
        for (String field : ORMConfiguration.innerGetDataEntityType(entityNumber, null).getFullIndexFields()) {
            if (field.equalsIgnoreCase(propertyNumber)) {
                return true;
            }
        }
        return false;
    }
}
