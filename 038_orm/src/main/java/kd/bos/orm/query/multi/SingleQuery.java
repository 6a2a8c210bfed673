/*
 * Builds one SQL statement and its parameter array from a MultiQueryParameter, entirely in the
 * constructor, and runs it on demand. The constructor parses the select text into PropertyFields.
 * It passes every select, group by and order by field to QContext.putPerformJoinField, and turns
 * the combined where and having filters into SQL text with parameters. Only after all of that does
 * it write SELECT, FROM main table A plus ctx.getJoinTableList(), WHERE, GROUP BY, HAVING and
 * ORDER BY. The opt* methods leave this instance unchanged and return a new SingleQuery built from
 * the same parameter with a changed select or filter. query runs the stored SQL through DB and,
 * unless told otherwise, keeps only the parameter's row range in memory.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.crossdb.CrossDBORQuery;
import kd.bos.orm.query.optimize.QueryTreeNode;

/**
 * One SQL of a query: the main entity's table joined with the tables of the entries and
 * references its select, filter, group by and order by reach, with TOP for a top and the row
 * range applied to the rows read.
 */
public class SingleQuery {

    /**
     * The SQL and its parameters.
     */
    public static class QueryParameter {
        String sql;
        private final Object[] params;

        QueryParameter(String sql, Object[] params) {
            this.sql = sql;
            this.params = params;
        }

        public String getSql() {
            return sql;
        }

        public Object[] getParams() {
            return params;
        }
    }

    private final MultiQueryParameter mp;
    private final String selectText;
    private final QFilter whereFilter;
    private final QContext ctx;
    private final PropertyField[] selectFields;
    private final List<OrderByInfo> orderInfoList;
    private final List<PropertyField> groupByInfoList = new ArrayList<>();
    private final List<QueryTreeNode> subQueryNodes = new ArrayList<>();
    /**
     * Holds at most one entry, filled only when there is a where filter: the main entity's full
     * object name mapped to that filter.
     */
    private final Map<String, QFilter> allWhereFilterMap = new HashMap<>();
    private final Map<String, QFilter> allJoinFilterMap = new HashMap<>();
    private final QueryParameter queryParameter;
    /**
     * When set, query returns an empty DataSet shaped by the select fields and sends no SQL.
     */
    private boolean emptyQuery;
    /**
     * Set by the constructor when any join text starts with "INNER", or later by forceInnerJoin.
     * QueryTreeNode reads it to decide whether a root may lead by cost.
     */
    private boolean innerJoin;
    /** The exists/not exists filter of the outer query whose referenced keys this query selects. */
    QFilter existsQFilter;

    SingleQuery(MultiQueryParameter mp, String selectText, QFilter whereFilter) {
        this.mp = mp;
        // A null selectText or whereFilter means "use the parameter's own". As a result,
        // optResetFilter(null) falls back to the ANDed mp.filters rather than dropping the filter.
        this.selectText = selectText == null ? mp.selectFields : selectText;
        this.whereFilter = whereFilter == null ? combine(mp.filters) : whereFilter;
        // Each instance gets a fresh QContext, so every rebuild starts with empty join state and
        // registers its fields again.
        this.ctx = new QContext(mp.entityType, mp.entityTypeCache, mp.ormHint);
        String root = ctx.getMainEntityItem().getFullObjectName();

        List<PropertyField> fields = kd.bos.orm.query.oql.g.expr.SelectFields.parseFrom(this.selectText).createPropertyFields(root);
        for (PropertyField pf : fields) {
            // A null result from putPerformJoinField is treated as a property missing from the
            // entity. With the isSelectNullIfNotExistsProperty hint the field selects
            // as_null_field. Otherwise construction fails with a message naming the property and
            // the root entity.
            if (ctx.putPerformJoinField(pf) == null) {
                if (ctx.getORMHint().isSelectNullIfNotExistsProperty()) {
                    pf.setField(PropertyField.as_null_field);
                } else {
                    throw new IllegalArgumentException(BosRes.get("bos-ormengine", "SingleQuery_0", "属性{0}不存在于实体{1}",
                            new Object[] { pf.getOriginalPropertyString(), root }));
                }
            }
        }
        this.selectFields = fields.toArray(new PropertyField[0]);

        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<>();
        // The where parameters are added before the having parameters, matching WHERE before
        // HAVING in the statement, so the array lines up with the placeholders in order.
        if (this.whereFilter != null) {
            // Tells the context whether every nest of the where filter is an AND (see allAnd).
            ctx.setAllAndQFilter(allAnd(this.whereFilter));
            CrossDBORQuery.tranferFilterForCrossDBOR(ctx, root, this.whereFilter);
            QParameter qp = this.whereFilter.toQParameter(ctx);
            where.append(qp.getSql());
            params.addAll(Arrays.asList(qp.getParameters()));
            allWhereFilterMap.put(root, this.whereFilter);
        }
        // Unlike select fields, group by fields for which putPerformJoinField returns null are
        // dropped silently rather than rejected.
        if (mp.groupBys != null && !mp.groupBys.trim().isEmpty()) {
            for (PropertyField pf : kd.bos.orm.query.oql.g.expr.SelectFields.parseFrom(mp.groupBys).createPropertyFields(root)) {
                if (ctx.putPerformJoinField(pf) != null) {
                    groupByInfoList.add(pf);
                }
            }
        }
        StringBuilder having = new StringBuilder();
        QFilter havingFilter = combine(mp.havings);
        if (havingFilter != null) {
            QParameter hp = havingFilter.toQParameter(ctx);
            having.append(hp.getSql());
            params.addAll(Arrays.asList(hp.getParameters()));
        }
        // Order by fields are only registered with the context so that their joins get written.
        // The return value is not checked, so an unknown order field is not rejected here.
        this.orderInfoList = OrderByInfo.parse(mp.orderBys, root);
        for (OrderByInfo oi : orderInfoList) {
            ctx.putPerformJoinField(oi.getField());
        }

        StringBuilder sql = new StringBuilder(256);
        sql.append("SELECT ");
        if (mp.distinctable != null && mp.distinctable.distinct(mp.entityType, this.selectText)) {
            sql.append("DISTINCT ");
        }
        // TOP follows DISTINCT, giving "SELECT DISTINCT TOP n" or "SELECT TOP n", the two shapes
        // QueryOptimizater.query tests for.
        if (mp.top > 0) {
            sql.append("TOP ").append(mp.top).append(' ');
        }
        for (int i = 0; i < selectFields.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(selectFields[i].toSelectField(true, ctx));
        }
        // The main table is always aliased A. Each JoinTableInfo appends its own join text, which
        // is read only now, after every field has been registered.
        sql.append(" FROM ").append(ctx.getMainEntityItem().getTableName()).append(" A");
        for (JoinTableInfo jt : ctx.getJoinTableList()) {
            sql.append(jt.toSql());
            if (jt.getJoin().startsWith("INNER")) {
                innerJoin = true;
            }
        }
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (!groupByInfoList.isEmpty()) {
            sql.append(" GROUP BY ");
            for (int i = 0; i < groupByInfoList.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(groupByInfoList.get(i).toSelectField(false, ctx));
            }
        }
        if (having.length() > 0) {
            sql.append(" HAVING ").append(having);
        }
        if (!orderInfoList.isEmpty()) {
            sql.append(" ORDER BY ");
            for (int i = 0; i < orderInfoList.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(orderInfoList.get(i).toSql(ctx));
            }
        }
        // Example: with top 10, select "number, entry.qty" and order "number desc", this yields
        // "SELECT TOP 10 <number>, <entry.qty> FROM <main table> A <entry join> ORDER BY <number>
        // DESC".
        this.queryParameter = new QueryParameter(sql.toString(), params.toArray());
    }

    /**
     * ANDs copies of the non-null filters in array order, so the result never shares nodes with
     * the caller's filters. A null array, or one holding only nulls, gives null, which means no
     * WHERE.
     */
    private static QFilter combine(QFilter[] filters) {
        QFilter ret = null;
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    ret = ret == null ? f.copy() : ret.and(f.copy());
                }
            }
        }
        return ret;
    }

    /**
     * Returns true only when every nest from getNests(true) is an AND. A filter with no nests
     * counts as all-AND.
     */
    private static boolean allAnd(QFilter filter) {
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            if (!nest.isAnd()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the SQL; without ignoreRange the row range of the query is applied.
     */
    public DataSet query(String algoKey, boolean ignoreRange) {
        if (emptyQuery) {
            return EmptyDataSet.createEmptyDataSet(algoKey, selectFields);
        }
        DataSet ds = DB.queryDataSet(algoKey, mp.dbRoute, queryParameter.getSql(), queryParameter.getParams());
        // The range is cut in memory from the rows the SQL returns. For example, start 20 and
        // limit 10 keep 10 rows from position 20. A negative start or a non-positive limit keeps
        // every row.
        if (!ignoreRange && mp.start >= 0 && mp.limit > 0) {
            ds = ds.range(mp.start, mp.limit);
        }
        return ds;
    }

    public QueryParameter getQueryParameter() {
        return queryParameter;
    }

    public DBRoute getDBRoute() {
        return mp.dbRoute;
    }

    public QContext getCtx() {
        return ctx;
    }

    public QContext getAllCtx() {
        return ctx;
    }

    public PropertyField[] getSelectFields() {
        return selectFields;
    }

    public String[] getSelectFieldAlias() {
        String[] alias = new String[selectFields.length];
        for (int i = 0; i < alias.length; i++) {
            alias[i] = selectFields[i].getAlias();
        }
        return alias;
    }

    public IDataEntityType getDataEntityType() {
        return mp.entityType;
    }

    public String getFullObjName() {
        return ctx.getMainEntityItem().getFullObjectName();
    }

    /**
     * The number of entity items (tables) the SQL reads.
     */
    public int getQueryObjectCount() {
        // One per entry of the context's entity alias map, i.e. per entity item the SQL reaches.
        return ctx.getSimpleEntityAliasMap().size();
    }

    public QFilter getWhereFilter() {
        return whereFilter;
    }

    public QFilter getGenQueryParameterWhereQFilter() {
        return whereFilter;
    }

    public boolean withWhereFilter() {
        return whereFilter != null;
    }

    public Set<String> getCurFilterObjSet() {
        Set<String> set = new HashSet<>();
        // Only the main entity is reported, and only when a where filter exists.
        if (whereFilter != null) {
            set.add(getFullObjName());
        }
        return set;
    }

    public List<PropertyField> getGroupByInfoList() {
        return groupByInfoList;
    }

    public List<OrderByInfo> getOrderInfoList() {
        return orderInfoList;
    }

    public Map<String, QFilter> getAllWhereFilterMap() {
        return allWhereFilterMap;
    }

    public Map<String, QFilter> getAllJoinFilterMap() {
        return allJoinFilterMap;
    }

    /**
     * No filter links this SQL to a parent SQL (it is a whole query).
     */
    public QFilter getJoinOnFilter() {
        return null;
    }

    public String getParentFK() {
        return null;
    }

    public QFilter getExistsQFilter() {
        return existsQFilter;
    }

    public boolean isExistsSubquery() {
        return existsQFilter != null;
    }

    public List<QueryTreeNode> getSubQueryNodes() {
        return subQueryNodes;
    }

    public void addSubQueryNodes(List<QueryTreeNode> nodes) {
        subQueryNodes.addAll(nodes);
    }

    public void setEmptyQuery(boolean emptyQuery) {
        this.emptyQuery = emptyQuery;
    }

    public boolean isInnerJoin() {
        return innerJoin;
    }

    public void forceInnerJoin() {
        innerJoin = true;
    }

    /**
     * The tables the SQL reads (lower case).
     */
    public Set<String> getTables(boolean main, boolean entry, boolean ref, boolean joined) {
        return new LinkedHashSet<>(getTableToEntity().keySet());
    }

    /**
     * The entity item (full object name) of each table read, by lower-case table name.
     */
    public Map<String, String> getTableToEntity() {
        // If two entity items share one table, whichever the alias map iterates last wins that
        // table's key.
        Map<String, String> map = new HashMap<>();
        for (String fullObjectName : ctx.getSimpleEntityAliasMap().keySet()) {
            EntityItem ei = ctx.getEntityItem(fullObjectName);
            if (ei != null) {
                map.put(ei.getTableName().toLowerCase(), fullObjectName);
            }
        }
        return map;
    }

    /**
     * The same query with another where filter.
     */
    public SingleQuery optResetFilter(QFilter filter) {
        // The new query gets its own list holding the same sub-query nodes. optRebuild and the
        // count and merge variants do not carry them over.
        SingleQuery q = new SingleQuery(mp, selectText, filter);
        q.subQueryNodes.addAll(subQueryNodes);
        return q;
    }

    /**
     * The same query selecting countSelectField ("count(1) c", "count(distinct x) c" or a field
     * list), without order by.
     */
    public SingleQuery optRebuildForCount(String countSelectField) {
        // The count query keeps top, group by, having and the current where filter (which may have
        // been reset). It drops order by and sets start and limit to -1, so no row range is
        // applied.
        MultiQueryParameter cmp = new MultiQueryParameter(mp.dbRoute, mp.entityType, countSelectField, false, mp.filters,
                mp.groupBys, mp.havings, null, mp.top, -1, -1, mp.entityTypeCache, mp.ormHint, mp.optimization,
                mp.distinctable);
        return new SingleQuery(cmp, countSelectField, whereFilter);
    }

    public SingleQuery optRebuild() {
        return new SingleQuery(mp, selectText, whereFilter);
    }

    /**
     * The same query with the fields added and the removed ones left out.
     */
    public SingleQuery optMergeFields(List<PropertyField> added, List<PropertyField> removed) {
        // Kept fields come first in their original order, then the added ones. Each is rewritten
        // as "parentFullName alias" and parsed again by the constructor. Removal uses
        // List.contains, so it depends on PropertyField equality.
        StringBuilder s = new StringBuilder();
        for (PropertyField pf : selectFields) {
            if (!removed.contains(pf)) {
                s.append(s.length() > 0 ? "," : "").append(pf.getParentFullName()).append(' ').append(pf.getAlias());
            }
        }
        for (PropertyField pf : added) {
            s.append(s.length() > 0 ? "," : "").append(pf.getParentFullName()).append(' ').append(pf.getAlias());
        }
        return new SingleQuery(mp, s.toString(), whereFilter);
    }

    @Override
    public String toString() {
        // Only the SQL text; the parameters are not included.
        return queryParameter.getSql();
    }
}
