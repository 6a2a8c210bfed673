/*
 * Carries every input of one query as package-visible final fields, which query classes of this
 * package such as SingleQuery read directly to build their SQL. The constructor only stores its
 * arguments. The filter arrays and the entity type cache map are kept by reference, so a caller
 * that changes them afterwards changes what later rebuilt queries see.
 */
package kd.bos.orm.query.multi;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;

/**
 * What a query asks: entity, select, filters, group by, having, order by, top, row range, with
 * the entity type cache, hint and optimization it runs with.
 */
public class MultiQueryParameter {
    final DBRoute dbRoute;
    final IDataEntityType entityType;
    final String selectFields;
    final boolean shouldSelectPK;
    final QFilter[] filters;
    final String groupBys;
    final QFilter[] havings;
    final String orderBys;
    /**
     * SingleQuery emits TOP only when top > 0, and applies the row range only when start >= 0 and
     * limit > 0. SingleQuery.optRebuildForCount passes -1 for both start and limit, which switches
     * the range off.
     */
    final int top;
    final int start;
    final int limit;
    final Map<String, IDataEntityType> entityTypeCache;
    final ORMHint ormHint;
    final ORMOptimization optimization;
    final Distinctable distinctable;

    public MultiQueryParameter(DBRoute dbRoute, IDataEntityType entityType, String selectFields, boolean shouldSelectPK,
            QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, int top, int start, int limit,
            Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint, ORMOptimization optimization,
            Distinctable distinctable) {
        this.dbRoute = dbRoute;
        this.entityType = entityType;
        this.selectFields = selectFields;
        this.shouldSelectPK = shouldSelectPK;
        this.filters = filters;
        this.groupBys = groupBys;
        this.havings = havings;
        this.orderBys = orderBys;
        this.top = top;
        this.start = start;
        this.limit = limit;
        this.entityTypeCache = entityTypeCache;
        this.ormHint = ormHint;
        this.optimization = optimization;
        this.distinctable = distinctable;
    }
}
