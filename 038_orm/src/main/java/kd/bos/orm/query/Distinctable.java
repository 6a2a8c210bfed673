package kd.bos.orm.query;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Decides whether a query selects distinct rows.
 */
@FunctionalInterface
public interface Distinctable {

    boolean distinct(IDataEntityType entityType, String selectFields);
}
