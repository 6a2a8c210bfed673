/*
 * Declares the ORM entry point: a static factory that returns a new ORMImpl, static helpers that
 * forward to ORMImpl, ORMCostStat and ORMUtil, and abstract operations for saving, deleting,
 * querying, counting, ID generation and entity-type lookup. Besides the static helpers, the only
 * methods with bodies are the two join defaults, which wrap a JoinQueryParameter in a new
 * JoinQueryBuilder. Reads return DynamicObject collections or algoKey-scoped DataSets, and the
 * toPlainDynamicObjectCollection overloads turn DataSets or row lists into collections.
 */
package kd.bos.orm;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ORMCostStat;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.join.JoinQueryBuilder;
import kd.bos.orm.query.multi.MultiQuery;

/**
 * ORM Interface.
 *
 */
public interface ORM {
    /**
     * Each call constructs a new ORMImpl, so hint and optimization settings made on one instance
     * do not carry over to the next.
     */
    public static ORM create() {
        return new ORMImpl();
    }

    /**
     * Calls ORMImpl's static method, so no ORM instance is needed to clear the entity-type cache.
     */
    public static void clearEntityTypeCache() {
        ORMImpl.clearEntityTypeCache();
    }

    /**
     * Forwards to dumpStat on the ORMCostStat returned by get().
     */
    public static void dumpCost() {
        ORMCostStat.get().dumpStat();
    }

    /**
     * Static forwarder to ORMUtil; the overload below takes a whole DynamicObjectCollection in one
     * call.
     */
    public static void setDirty(DynamicObject obj, boolean dirty) {
        ORMUtil.setDirty(obj, dirty);
    }

    public static void setDirty(DynamicObjectCollection cc, boolean dirty) {
        ORMUtil.setDirty(cc, dirty);
    }

    /**
     * Returns this instance's ORMHint, which carries join hints, query orders, language, cached
     * query objects and field-conversion settings.
     */
    ORMHint hint();

    ORMOptimization optimization();

    /**
     * @deprecated use {@link #save(DynamicObject)}
     */
    @Deprecated
    Object insert(DynamicObject obj);

    /**
     * @deprecated use {@link #save(DynamicObject[])}
     */
    @Deprecated
    List<Object> insert(DynamicObject[] objs);

    /**
     * @deprecated use {@link #save(List)}
     */
    @Deprecated
    List<Object> insert(List<DynamicObject> objs);

    /**
     * @deprecated use {@link #save(DynamicObject)}
     */
    @Deprecated
    boolean update(DynamicObject obj);

    /**
     * @deprecated use {@link #save(DynamicObject[])}
     */
    @Deprecated
    int update(DynamicObject[] objs);

    /**
     * @deprecated use {@link #save(List)}
     */
    @Deprecated
    int update(List<DynamicObject> objs);

    /**
     * save a {@link DynamicObject} to database.
     *
     * @param obj
     *            dynamic object to save
     */
    @Deprecated
    Object save(DynamicObject obj);

    /**
     * @param objs
     *            dynamic objects to save
     */
    @Deprecated
    List<Object> save(DynamicObject[] objs);

    /**
     * {@link #save(DynamicObject[])}
     */
    @Deprecated
    List<Object> save(List<DynamicObject> objs);

    /**
     * delete a {@link DynamicObject} from database.
     */
    @Deprecated
    boolean delete(DynamicObject obj);

    /**
     * delete a list of {@link DynamicObject} from database.
     */
    @Deprecated
    int delete(DynamicObject[] objs);

    /**
     * {@link #delete(DynamicObject[])}
     */
    @Deprecated
    int delete(List<DynamicObject> objs);

    /**
     * delete {@link DynamicObject} by a entityName and id.
     */
    @Deprecated
    boolean delete(String entityName, Object id);

    /**
     * {@link #delete(DynamicObject[])}
     */
    @Deprecated
    int delete(String entityName, Object[] ids);

    /**
     * {@link #delete(DynamicObject[])}
     */
    @Deprecated
    int delete(String entityName, List<Object> ids);

    /**
     * delete
     * {@link DynamicObject} by a entityName and filter.
     */
    @Deprecated
    int delete(String entityName, QFilter[] filters);

    /**
     * The two overloads test the named entity either by one id or by a QFilter array.
     */
    boolean exists(String entityName, Object id);

    boolean exists(String entityName, QFilter[] filters);

    @Deprecated
    DynamicObject getById(String entityName, Object id);

    @Deprecated
    DynamicObjectCollection getByIds(String entityName, List<Object> ids);

    @Deprecated
    DynamicObjectCollection getByFilter(String entityName, QFilter[] filters);

    @Deprecated
    DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBy);

    @Deprecated
    DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBy, int rowCount);

    /**
     * These overloads yield a single DynamicObject, where the matching query overloads below yield
     * a collection.
     */
    DynamicObject queryOne(String entityName, Object[] params);

    DynamicObject queryOne(String entityName, QFilter[] filters);

    DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters);

    /**
     * Each overload adds one option to the one before it: selectFields, then orderBy, then
     * rowCount.
     */
    DynamicObjectCollection query(String entityName, Object[] params);

    DynamicObjectCollection query(String entityName, QFilter[] filters);

    DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters);

    DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy);

    DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int rowCount);

    /**
     * DataSet overloads take an algoKey first, and each later one appends orderBy, then rowCount.
     */
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] fiters);

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] fiters, String orderBy);

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] fiters, String orderBy, int rowCount);

    /**
     * Builds a new JoinQueryBuilder from the algoKey and parameter on every call, then runs its
     * query; JoinQuerySampleCode shows how the parameter is assembled.
     */
    default DataSet queryJoinDataSet(String algoKey, JoinQueryParameter jqp) {
        return new JoinQueryBuilder(algoKey, jqp).query();
    }

    /**
     * Constructs the builder the same way as queryJoinDataSet but calls count, so both methods
     * work from the same joins and filters for a given parameter.
     */
    default int queryJoinCount(String algoKey, JoinQueryParameter jqp) {

        return new JoinQueryBuilder(algoKey, jqp).count();
    }

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] fiters, String orderBy, int rowCount, Distinctable distinctable);

    /**
     * These paging forms put startRow before rowCount; the deprecated pageQueryDataSet below has
     * the same parameter list as the Distinctable variant.
     */
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int startRow, int rowCount);

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int startRow, int rowCount, Distinctable distinctable);

    DataSet queryDataSet(String algoKey, String entityName, Object[] params);

    /**
     * Receives the query as a Callable, so the implementation decides when it is invoked.
     */
    DataSet queryDataSetAlone(Callable<DataSet> query);

    /**
     *{@link #queryDataSet(String, String, String, QFilter[], String, int, int, Distinctable)}
     */
    @Deprecated
    DataSet pageQueryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int startRow, int rowCount, Distinctable distinctable);

    /**
     * Count overloads add, in turn, a join string, or selectFields with a Distinctable, and
     * finally a maxRow cap.
     */
    int count(String algoKey, String entityName, QFilter[] filters);

    int count(String algoKey, String entityName, String join, QFilter[] filters);

    int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinctable);

    int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinctable, int maxRow);

    RowMeta createRowMeta(String entityName, String selectFields);

    IDataEntityType getDataEntityType(String entityName);

    void setDataEntityType(String entityName, IDataEntityType entityType);

    /**
     * Creates an object either by entity name or from a DynamicObjectType already in hand.
     */
    DynamicObject newDynamicObject(String entityName);

    DynamicObject newDynamicObject(DynamicObjectType type);

    /**
     * {@link #newDynamicObject(String)}, and {@link #setPrimaryKey(DynamicObject)}
     *
     * @param entityName
     * @param pkValue
     *            primary key value, a number or string
     */
    DynamicObject newDynamicObject(String entityName, Object pkValue);

    void clearDirty(DynamicObject obj);

    void clearDirty(DynamicObjectCollection dyns);

    /**
     * The offset and limit overloads copy only a window of rows; the List<Row> form also needs the
     * RowMeta that describes those rows.
     */
    DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds);

    DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int offset, int limit);

    DynamicObjectCollection toPlainDynamicObjectCollection(CachedDataSet ds, int offset, int limit);

    DynamicObjectCollection toPlainDynamicObjectCollection(List<Row> rows, RowMeta rowMeta, int offset, int limit);

    Object setPrimaryKey(DynamicObject obj);

    /**
     * ID generators come in pairs that take either an entity name or an IDataEntityType, in long
     * or string form, and yield one ID or an array of idCount IDs.
     */
    long genLongId(String entityName);

    long genLongId(IDataEntityType et);

    long[] genLongIds(String entityName, int idCount);

    long[] genLongIds(IDataEntityType et, int idCount);

    String genStringId(String entityName);

    String genStringId(IDataEntityType et);

    String[] genStringIds(String entityName, int idCount);

    String[] genStringIds(IDataEntityType et, int idCount);

    /**
     * Returns the SQL tree for a query without running it; the longer forms add offset, limit and
     * Distinctable.
     */
    SqlTreeNode getQuerySql(String entityName, Object[] params);

    SqlTreeNode getQuerySql(String algoKey, String entityName, QFilter[] filters, String orderBy, int offset, int limit);

    SqlTreeNode getQuerySql(String algoKey, String entityName, QFilter[] filters, String orderBy, int offset, int limit, Distinctable distinctable);

    boolean isQueryInSameDB(String algoKey, String entityName, QFilter[] filters);

    Object[] aggregate(String algoKey, String entityName, String[] fields, QFilter[] fiters);

    String getEntityTypeCacheDumpString();

    int getMaxQueryJoinTableCount(String algoKey, String entityName, QFilter[] filters, String selectFields);

    /**
     * Returns a MultiQuery built from the given algoKey, entity and filters.
     */
    MultiQuery $createMultiQuery(String algoKey, String entityName, QFilter[] filters);
}
