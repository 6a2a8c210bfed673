/*
 * A save starts in save(DynamicObject[]), which sets the keys and calls saveRows. saveRows splits
 * a table's rows into inserts and updates by their loaded flag, runs the batch tasks, deletes
 * removed entry rows with their descendants and recurses into each entry table one level deeper.
 * markSaved then flags the whole tree as loaded. A load first finds keys, then readRows reads each
 * table by key and recursively reads the child tables by parent column, attaching the items to
 * their owners. Every query builds a MultiQuery that carries this instance's hint and optimization
 * objects. Table maps are built once per type and cached statically for all instances.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.dataentity.metadata.database.CollectionPropertyMap;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DataSetDataType;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.dataentity.BatchInsertTask;
import kd.bos.orm.dataentity.BatchUpdateTask;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.multi.MultiQuery;

/**
 * The ORM over the entity types registered by name: saves an entity with its entries (insert of
 * new rows, update of loaded ones by key, delete of removed entry rows) in batch tasks, loads
 * entities with their entries, and runs queries, counts and aggregates through MultiQuery.
 */
public class ORMImpl implements ORM {

    /**
     * Static, so every instance shares the maps; synchronized because typeMap's computeIfAbsent
     * may run on many threads at once.
     */
    private static final Map<IDataEntityType, DataEntityTypeMap> typeMaps = Collections.synchronizedMap(new HashMap<>());

    /**
     * Both belong to this instance and are passed into every MultiQuery it creates, so settings
     * changed through hint() or optimization() apply to its later queries.
     */
    private final ORMHint hint = new ORMHint();
    private final ORMOptimization optimization = new ORMOptimization();

    /**
     * Drops the table maps built from the types; the types set by name are the ORM's metadata
     * (nothing here could load them again), so they stay.
     */
    public static void clearEntityTypeCache() {
        // After clearing, the next save, load or delete of each type builds and indexes its map
        // again.
        typeMaps.clear();
    }

    @Override
    public ORMHint hint() {
        return hint;
    }

    @Override
    public ORMOptimization optimization() {
        return optimization;
    }

    // ---------------------------------------------------------------- types

    @Override
    public IDataEntityType getDataEntityType(String entityName) {
        // A null cache means only the registered types are searched.
        return ORMConfiguration.innerGetDataEntityType(entityName, null);
    }

    @Override
    public void setDataEntityType(String entityName, IDataEntityType entityType) {
        // The name is lower-cased as innerGetDataEntityType lower-cases the first part, so "Bill"
        // and "bill" share one slot and the later call replaces the earlier type.
        ORMConfiguration.entityTypes.put(entityName.toLowerCase(), entityType);
    }

    @Override
    public String getEntityTypeCacheDumpString() {
        // A TreeSet gives the registered names sorted, e.g. "[bill, material]".
        return new java.util.TreeSet<>(ORMConfiguration.entityTypes.keySet()).toString();
    }

    @Override
    public DynamicObject newDynamicObject(String entityName) {
        // The registered type is cast to DynamicObjectType; any other IDataEntityType fails here
        // with a ClassCastException.
        return newDynamicObject((DynamicObjectType) getDataEntityType(entityName));
    }

    @Override
    public DynamicObject newDynamicObject(DynamicObjectType type) {
        return (DynamicObject) type.createInstance();
    }

    @Override
    public DynamicObject newDynamicObject(String entityName, Object pkValue) {
        DynamicObject obj = newDynamicObject(entityName);
        // The given key is set as is, with no id generated; if it is empty (see isEmptyPk), a
        // later save replaces it with a new id.
        obj.getDataEntityType().getPrimaryKey().setValueFast(obj, pkValue);
        return obj;
    }

    @Override
    public void clearDirty(DynamicObject obj) {
        ORMUtil.setDirty(obj, false);
    }

    @Override
    public void clearDirty(DynamicObjectCollection dyns) {
        ORMUtil.setDirty(dyns, false);
    }

    private static DataEntityTypeMap typeMap(IDataEntityType type) {
        // computeIfAbsent on the synchronized map holds the map's lock while building, so
        // concurrent first uses of a type wait instead of building twice.
        return typeMaps.computeIfAbsent(type, t -> {
            DataEntityTypeMap map = DataEntityTypeMap.Build(t, new RefObject<DbMetadataDatabase>(null));
            index(map);
            return map;
        });
    }

    /**
     * Gives each column its position in its table's column list and a link to that table, then
     * does the same for every entry table; rowValues and readRows use these positions as indexes
     * into row arrays.
     */
    private static void index(DataEntityTypeMap map) {
        DbMetadataTable table = map.getDbTable();
        for (int i = 0; i < table.getColumns().size(); i++) {
            table.getColumns().get(i).setColumnIndex(i);
            table.getColumns().get(i).setTable(table);
        }
        for (CollectionPropertyMap cp : map.getCollectionProperties()) {
            index(cp.getCollectionItemPropertyTypeMap());
        }
    }

    /**
     * An entry type has no route of its own: the loop walks up to the root type, and a root
     * without a route key uses "basedata".
     */
    private static DBRoute route(IDataEntityType type) {
        while (type.getParent() != null) {
            type = type.getParent();
        }
        return DBRoute.of(type.getDBRouteKey() == null ? "basedata" : type.getDBRouteKey());
    }

    /**
     * The alias when set and not empty, else the type name; id generation and the table names of
     * the id methods use it.
     */
    private static String table(IDataEntityType type) {
        return type.getAlias() == null || type.getAlias().isEmpty() ? type.getName() : type.getAlias();
    }

    // ---------------------------------------------------------------- ids

    private static boolean isEmptyPk(Object pk) {
        // Null, the empty string and any number whose long value is 0 count as empty; e.g. Long 0
        // and Integer 0 both do, and so does Double 0.5, whose long value is 0.
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0);
    }

    @Override
    public Object setPrimaryKey(DynamicObject obj) {
        ISimpleProperty pk = obj.getDataEntityType().getPrimaryKey();
        Object v = pk.getValueFast(obj);
        if (isEmptyPk(v)) {
            // A String-typed key gets a string id and every other key type a long id, both drawn
            // for the type's table name.
            v = pk.getPropertyType() == String.class ? genStringId(obj.getDataEntityType()) : (Object) genLongId(obj.getDataEntityType());
            pk.setValueFast(obj, v);
        }
        // Returns the existing or the new key, so callers get the key that will be written.
        return v;
    }

    @Override
    public long genLongId(String entityName) {
        return genLongId(getDataEntityType(entityName));
    }

    @Override
    public long genLongId(IDataEntityType et) {
        return DB.genLongId(table(et));
    }

    @Override
    public long[] genLongIds(String entityName, int idCount) {
        return genLongIds(getDataEntityType(entityName), idCount);
    }

    @Override
    public long[] genLongIds(IDataEntityType et, int idCount) {
        return DB.genLongIds(table(et), idCount);
    }

    @Override
    public String genStringId(String entityName) {
        return genStringId(getDataEntityType(entityName));
    }

    @Override
    public String genStringId(IDataEntityType et) {
        return DB.genStringId(table(et));
    }

    @Override
    public String[] genStringIds(String entityName, int idCount) {
        return genStringIds(getDataEntityType(entityName), idCount);
    }

    @Override
    public String[] genStringIds(IDataEntityType et, int idCount) {
        return DB.genStringIds(table(et), idCount);
    }

    // ---------------------------------------------------------------- save

    @Override
    public Object insert(DynamicObject obj) {
        // Delegates to save, so an object already flagged as loaded is updated rather than
        // inserted again.
        return save(obj);
    }

    @Override
    public List<Object> insert(DynamicObject[] objs) {
        return save(objs);
    }

    @Override
    public List<Object> insert(List<DynamicObject> objs) {
        return save(objs);
    }

    @Override
    public boolean update(DynamicObject obj) {
        // save returns one key per object passed, so the count equals the array length and this is
        // true whenever the save finishes without an exception.
        return update(new DynamicObject[] { obj }) > 0;
    }

    @Override
    public int update(DynamicObject[] objs) {
        return save(objs).size();
    }

    @Override
    public int update(List<DynamicObject> objs) {
        return save(objs).size();
    }

    @Override
    public Object save(DynamicObject obj) {
        // The one-element list's first item is obj's key.
        return save(new DynamicObject[] { obj }).get(0);
    }

    @Override
    public List<Object> save(List<DynamicObject> objs) {
        // An empty list gives an empty array and so an empty result without touching the database.
        return save(objs.toArray(new DynamicObject[0]));
    }

    /**
     * Saves the entities (all of one type) and their entries: new rows inserted, rows loaded from
     * the database updated by key, removed entry rows deleted; all in one transaction per call
     * of DB. Returns the keys.
     */
    @Override
    public List<Object> save(DynamicObject[] objs) {
        List<Object> pks = new ArrayList<>(objs.length);
        // Returns at once on an empty array; otherwise objs[0] fixes the type, table map and route
        // used for every object.
        if (objs.length == 0) {
            return pks;
        }
        long begin = System.currentTimeMillis();
        IDataEntityType type = objs[0].getDataEntityType();
        DataEntityTypeMap map = typeMap(type);
        DBRoute route = route(type);
        List<DynamicObject> rows = Arrays.asList(objs);
        // Keys are set before any row is written, so entry rows can copy their owner's key in
        // rowValues and the returned list holds one key per object, in input order.
        for (DynamicObject obj : objs) {
            pks.add(setPrimaryKey(obj));
        }
        // The root level is 0 and has no parent column; each entry level adds 1.
        saveRows(route, map, rows, null, 0);
        // Runs after all writes: it flags the tree as loaded and clears the delete lists, so a
        // second save of the same objects updates instead of inserting and does not delete removed
        // rows again.
        for (DynamicObject obj : objs) {
            markSaved(obj);
        }
        // Recorded under "save" only when everything above finished; an exception skips it.
        ORMCostStat.get().add("save", System.currentTimeMillis() - begin);
        return pks;
    }

    /**
     * Writes one table's rows, then the entry tables under them. Each row becomes an array in
     * column order. Loaded rows go to a batch update keyed by their primary key. New rows go to a
     * batch insert, each with an oid that carries its entity. For each collection property,
     * removed rows are deleted with their descendants and the remaining items of all owners are
     * saved by a recursive call.
     */
    private void saveRows(DBRoute route, DataEntityTypeMap map, List<DynamicObject> objs, DbMetadataColumn parentColumn, int level) {
        DbMetadataTable table = map.getDbTable();
        DbMetadataColumn pkColumn = table.getPrimaryKey();
        List<Object[]> inserts = new ArrayList<>();
        List<IColumnValuePair> insertOids = new ArrayList<>();
        List<Object[]> updates = new ArrayList<>();
        List<IColumnValuePair> updateOids = new ArrayList<>();
        List<Object> updateIds = new ArrayList<>();
        List<ISaveMetaRow> saveRows = new ArrayList<>();
        for (DynamicObject obj : objs) {
            // Every row, entry rows included, gets a key before its array is built, so the
            // children written at the next level can read it as their parent key.
            setPrimaryKey(obj);
            Object[] row = rowValues(map, obj, parentColumn);
            Object pk = obj.getPkValue();
            ShardingHinter.EntityColumnValue oid = new ShardingHinter.EntityColumnValue(pkColumn, pk, obj);
            // The insert-or-update choice rests only on the loaded flag; a new object with a
            // preset key is still inserted.
            if (obj.getDataEntityState().getFromDatabase()) {
                updates.add(row);
                updateOids.add(oid);
                updateIds.add(pk);
                // Root rows have no DynamicObject parent, so their parent key is null, as is
                // parentColumn at level 0.
                Object parentPk = obj.getParent() instanceof DynamicObject ? ((DynamicObject) obj.getParent()).getPkValue() : null;
                IColumnValuePair parentOid = new ShardingHinter.EntityColumnValue(parentColumn, parentPk, obj);
                // This row carries only the parent oid, which holds the row's own entity; from
                // that entity ShardingHinter.getMainEntity can walk up to the root. getLocale is
                // null.
                saveRows.add(new ISaveMetaRow() {
                    @Override
                    public IColumnValuePair getParentOid() {
                        return parentOid;
                    }

                    @Override
                    public IColumnValuePair getLocale() {
                        return null;
                    }
                });
            } else {
                inserts.add(row);
                insertOids.add(oid);
            }
        }
        // The columns in table order, which matches the indexes that index() gave and that the row
        // arrays use.
        DbMetadataColumn[] columns = table.getColumns().toArray(new DbMetadataColumn[0]);
        // Inserts run before updates, and both run before the entry tables below, so an owner's
        // row is written before its entry rows.
        if (!inserts.isEmpty()) {
            new BatchInsertTask(route, table.getName(), columns, level, inserts, insertOids).execute();
        }
        if (!updates.isEmpty()) {
            new BatchUpdateTask(route, table.getName(), columns, updates, updateOids, pkColumn, updateIds, saveRows, level).execute();
        }
        // The items of all owners are gathered, so each entry table is written in one pass per
        // level; e.g. two bills with 3 and 2 entry rows give one saveRows call of 5 items at level
        // + 1.
        for (CollectionPropertyMap cpm : map.getCollectionProperties()) {
            ICollectionProperty cp = cpm.getDataEntityProperty();
            DataEntityTypeMap itemMap = cpm.getCollectionItemPropertyTypeMap();
            List<DynamicObject> items = new ArrayList<>();
            List<Object> deleted = new ArrayList<>();
            for (DynamicObject obj : objs) {
                Object value = cp.getValue(obj);
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection coll = (DynamicObjectCollection) value;
                    for (DynamicObject item : coll) {
                        // Points each item at this owner, so rowValues writes the owner's key into
                        // the parent column and the item's oid can reach the root.
                        item.setParent(obj);
                        items.add(item);
                    }
                    // Only removed rows flagged as loaded are deleted by key; a row added and
                    // removed before saving never reached the table.
                    for (DynamicObject removed : coll.getDeleteRows()) {
                        if (removed.getDataEntityState().getFromDatabase()) {
                            deleted.add(removed.getPkValue());
                        }
                    }
                }
            }
            if (!deleted.isEmpty()) {
                // The deleted rows' descendants go first, then the rows themselves by key.
                deleteChildren(route, itemMap, deleted);
                DB.update(route, new SqlBuilder().append("DELETE FROM " + itemMap.getDbTable().getName() + " WHERE")
                        .appendIn(itemMap.getDbTable().getPrimaryKey().getName(), deleted));
            }
            if (!items.isEmpty()) {
                // The collection's parent column tells the next level which column takes the
                // owner's key.
                saveRows(route, itemMap, items, cpm.getParentColumn(), level + 1);
            }
        }
    }

    /**
     * Builds an array sized to the table's columns. Each simple property whose column (alias, else
     * name) is found is placed at that column's index. Columns without a property stay null.
     */
    private static Object[] rowValues(DataEntityTypeMap map, DynamicObject obj, DbMetadataColumn parentColumn) {
        DbMetadataTable table = map.getDbTable();
        Object[] row = new Object[table.getColumns().size()];
        // The loaded flag picks the operate type passed to getSaveValue, Update for loaded rows
        // and Insert for new ones.
        RowOperateType rowType = obj.getDataEntityState().getFromDatabase() ? RowOperateType.Update : RowOperateType.Insert;
        for (ISimpleProperty p : obj.getDataEntityType().getProperties().getSimpleProperties(true)) {
            DbMetadataColumn c = table.getColumns().get(ORMConfiguration.getColumnName(p));
            if (c != null) {
                row[c.getColumnIndex()] = p.getSaveValue(obj, null, rowType);
            }
        }
        // The parent column takes the owner's key; root rows, with no parent column or
        // DynamicObject parent, skip this step.
        if (parentColumn != null && obj.getParent() instanceof DynamicObject) {
            DbMetadataColumn c = table.getColumns().get(parentColumn.getName());
            if (c != null) {
                row[c.getColumnIndex()] = ((DynamicObject) obj.getParent()).getPkValue();
            }
        }
        return row;
    }

    /**
     * Flags obj and, recursively, every entry row as loaded, and clears each collection's delete
     * list after its items.
     */
    private static void markSaved(DynamicObject obj) {
        obj.getDataEntityType().setFromDatabase(obj);
        // Only collections holding a DynamicObjectCollection are walked; others are left as they
        // are.
        for (ICollectionProperty cp : obj.getDataEntityType().getProperties().getCollectionProperties(false)) {
            Object value = cp.getValue(obj);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    markSaved(item);
                }
                ((DynamicObjectCollection) value).getDeleteRows().clear();
            }
        }
    }

    // ---------------------------------------------------------------- delete

    @Override
    public boolean delete(DynamicObject obj) {
        // True when the DELETE of the root rows reported at least one row.
        return delete(new DynamicObject[] { obj }) > 0;
    }

    @Override
    public int delete(DynamicObject[] objs) {
        if (objs.length == 0) {
            return 0;
        }
        List<Object> ids = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            // Keys are taken as they are; an object never saved may carry an empty key, which then
            // matches nothing.
            ids.add(obj.getPkValue());
        }
        // The first object's type is used for every key.
        return deleteByIds(objs[0].getDataEntityType(), ids);
    }

    @Override
    public int delete(List<DynamicObject> objs) {
        return delete(objs.toArray(new DynamicObject[0]));
    }

    @Override
    public boolean delete(String entityName, Object id) {
        return deleteByIds(getDataEntityType(entityName), Collections.singletonList(id)) > 0;
    }

    @Override
    public int delete(String entityName, Object[] ids) {
        return deleteByIds(getDataEntityType(entityName), Arrays.asList(ids));
    }

    @Override
    public int delete(String entityName, List<Object> ids) {
        return deleteByIds(getDataEntityType(entityName), ids);
    }

    @Override
    public int delete(String entityName, QFilter[] filters) {
        // Keys matching the filters are read first, with no order or limit, then deleted by key;
        // no match deletes nothing and returns 0.
        return deleteByIds(getDataEntityType(entityName), queryPks(getDataEntityType(entityName), filters, null, -1));
    }

    /**
     * Deletes the entities of those keys and their entry rows (deepest first).
     */
    private int deleteByIds(IDataEntityType type, List<Object> ids) {
        // An empty key list returns 0 and runs no SQL.
        if (ids.isEmpty()) {
            return 0;
        }
        DataEntityTypeMap map = typeMap(type);
        DBRoute route = route(type);
        // Entry rows are removed before the root rows.
        deleteChildren(route, map, ids);
        // Only the root table's count is returned; deleted entry rows are not counted.
        return DB.update(route, new SqlBuilder().append("DELETE FROM " + map.getDbTable().getName() + " WHERE")
                .appendIn(map.getDbTable().getPrimaryKey().getName(), ids));
    }

    /**
     * For each collection, the item rows whose parent column holds one of parentIds are deleted.
     * Where the item table has entries of its own, its keys are read first and the method
     * recurses, so the deepest rows go first. E.g. bill → entry → subentry: subentries of the
     * bills' entries, then the entries, then, in the caller, the bills.
     */
    private void deleteChildren(DBRoute route, DataEntityTypeMap map, List<Object> parentIds) {
        for (CollectionPropertyMap cpm : map.getCollectionProperties()) {
            DataEntityTypeMap itemMap = cpm.getCollectionItemPropertyTypeMap();
            DbMetadataTable t = itemMap.getDbTable();
            // Tables with no entries of their own skip the key query.
            if (!itemMap.getCollectionProperties().isEmpty()) {
                List<Object> childIds = DB.query(route, new SqlBuilder().append("SELECT " + t.getPrimaryKey().getName() + " FROM "
                        + t.getName() + " WHERE").appendIn(cpm.getParentColumn().getName(), parentIds), rs -> {
                            List<Object> list = new ArrayList<>();
                            while (rs.next()) {
                                list.add(rs.getObject(1));
                            }
                            return list;
                        });
                // With no child keys there is nothing deeper to delete; the DELETE below still
                // runs and finds no rows.
                if (!childIds.isEmpty()) {
                    deleteChildren(route, itemMap, childIds);
                }
            }
            // The rows are deleted by their parent column, so all rows of the given owners go,
            // whether or not they were loaded.
            DB.update(route, new SqlBuilder().append("DELETE FROM " + t.getName() + " WHERE").appendIn(cpm.getParentColumn().getName(), parentIds));
        }
    }

    // ---------------------------------------------------------------- load

    @Override
    public boolean exists(String entityName, Object id) {
        IDataEntityType type = getDataEntityType(entityName);
        // Checks by a filter on the primary key's property name.
        return exists(entityName, new QFilter[] { new QFilter(type.getPrimaryKey().getName(), "=", id) });
    }

    @Override
    public boolean exists(String entityName, QFilter[] filters) {
        // entityName is also passed as the count's algoKey.
        return count(entityName, entityName, filters) > 0;
    }

    @Override
    public DynamicObject getById(String entityName, Object id) {
        DynamicObjectCollection c = getByIds(entityName, Collections.singletonList(id));
        // Null when no row has that key.
        return c.isEmpty() ? null : c.get(0);
    }

    @Override
    public DynamicObjectCollection getByIds(String entityName, List<Object> ids) {
        IDataEntityType type = getDataEntityType(entityName);
        // The type is cast to DynamicObjectType, as load needs it.
        return load((DynamicObjectType) type, ids);
    }

    @Override
    public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters) {
        return getByFilter(entityName, filters, null, -1);
    }

    @Override
    public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBy) {
        return getByFilter(entityName, filters, orderBy, -1);
    }

    @Override
    public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBy, int rowCount) {
        IDataEntityType type = getDataEntityType(entityName);
        // Keys are read with the filters, order and limit, then loaded; load keeps the key order,
        // so the order by holds in the result.
        return load((DynamicObjectType) type, queryPks(type, filters, orderBy, rowCount));
    }

    @Override
    public DynamicObject queryOne(String entityName, Object[] params) {
        DynamicObjectCollection c = query(entityName, params);
        return c.isEmpty() ? null : c.get(0);
    }

    @Override
    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        // A row count of 1 limits the key query to one key.
        DynamicObjectCollection c = getByFilter(entityName, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    @Override
    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        // Returns a plain collection with only the selected fields, not a loaded entity.
        DynamicObjectCollection c = query(entityName, selectFields, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    /**
     * The entities of those keys (params).
     */
    @Override
    public DynamicObjectCollection query(String entityName, Object[] params) {
        return getByIds(entityName, Arrays.asList(params));
    }

    @Override
    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        return getByFilter(entityName, filters);
    }

    @Override
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    @Override
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    @Override
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int rowCount) {
        // The DataSet is closed after its rows are copied into the collection.
        try (DataSet ds = queryDataSet("ORM.query", entityName, selectFields, filters, orderBy, rowCount)) {
            return toPlainDynamicObjectCollection(ds);
        }
    }

    /**
     * Returns keys in the query's order with repeats dropped, the first kept; e.g. [5, 7, 5] gives
     * [5, 7].
     */
    private List<Object> queryPks(IDataEntityType type, QFilter[] filters, String orderBy, int top) {
        String pk = type.getPrimaryKey().getName();
        List<Object> ids = new ArrayList<>();
        try (DataSet ds = queryDataSet("ORM.pk", type.getName(), pk, filters, orderBy, top, null)) {
            for (Row row : ds) {
                // contains compares with equals, so keys of different Number classes are not
                // treated as the same.
                if (!ids.contains(row.get(0))) {
                    ids.add(row.get(0));
                }
            }
        }
        return ids;
    }

    /**
     * Reads the entities of the keys, in the keys' order, with their entry rows.
     */
    private DynamicObjectCollection load(DynamicObjectType type, List<Object> ids) {
        // Starts the clock for the "load" statistic.
        long begin = System.currentTimeMillis();
        DataEntityTypeMap map = typeMap(type);
        DBRoute route = route(type);
        // Created before the empty check, so no keys give an empty collection of the type.
        DynamicObjectCollection ret = new DynamicObjectCollection(type, null);
        if (ids.isEmpty()) {
            return ret;
        }
        // Keyed by the key values as the database returned them.
        Map<Object, DynamicObject> byPk = readRows(route, map, map.getDbTable().getPrimaryKey().getName(), ids, null);
        Map<String, DynamicObject> byKey = new HashMap<>();
        for (DynamicObject obj : byPk.values()) {
            // Keys are compared as strings because the asked key and the key read may be different
            // classes; e.g. Integer 5 asked and Long 5 read both become "5".
            byKey.put(String.valueOf(obj.getPkValue()), obj);
        }
        // The result follows the order of ids; keys with no row are skipped, and a key given twice
        // adds the same object twice.
        for (Object id : ids) {
            DynamicObject obj = byKey.get(String.valueOf(id));
            if (obj != null) {
                ret.add(obj);
            }
        }
        // Recorded only for non-empty key lists, since an empty list returns earlier.
        ORMCostStat.get().add("load", System.currentTimeMillis() - begin);
        return ret;
    }

    /**
     * Reads the rows whose keyColumn holds one of keys, ordered by the seq column when there is
     * one, else by key. It builds one object per row, then reads each entry table by its parent
     * column with the keys just read, recursively, and attaches the items to their owners. Finally
     * it flags the objects as loaded. Returns the objects by raw key in read order
     * (LinkedHashMap).
     */
    private Map<Object, DynamicObject> readRows(DBRoute route, DataEntityTypeMap map, String keyColumn, List<Object> keys,
            DbMetadataColumn parentColumn) {
        DbMetadataTable table = map.getDbTable();
        DynamicObjectType type = (DynamicObjectType) map.getDataEntityType();
        StringBuilder cols = new StringBuilder();
        for (DbMetadataColumn c : table.getColumns()) {
            cols.append(cols.length() > 0 ? "," : "").append(c.getName());
        }
        // Items are appended to their owner's collection in read order, so ordering by seq keeps
        // entry rows in their sequence within each owner.
        String order = table.getSeq() != null ? " ORDER BY " + table.getSeq().getName() : " ORDER BY " + table.getPrimaryKey().getName();
        SqlBuilder sb = new SqlBuilder().append("SELECT " + cols + " FROM " + table.getName() + " WHERE").appendIn(keyColumn, keys).append(order);
        // Values are read by position i + 1 in SELECT order, which is the column list order, so
        // r[i] matches each column's index.
        List<Object[]> rows = DB.query(route, sb, rs -> {
            List<Object[]> list = new ArrayList<>();
            int n = table.getColumns().size();
            while (rs.next()) {
                Object[] r = new Object[n];
                for (int i = 0; i < n; i++) {
                    r[i] = rs.getObject(i + 1);
                }
                list.add(r);
            }
            return list;
        });
        Map<Object, DynamicObject> objs = new LinkedHashMap<>();
        int pkIndex = table.getPrimaryKey().getColumnIndex();
        for (Object[] r : rows) {
            DynamicObject obj = (DynamicObject) type.createInstance();
            for (ISimpleProperty p : type.getProperties().getSimpleProperties(true)) {
                DbMetadataColumn c = table.getColumns().get(ORMConfiguration.getColumnName(p));
                if (c != null) {
                    // Each value is converted to the property's type (see convert).
                    p.setValueFast(obj, convert(r[c.getColumnIndex()], p.getPropertyType()));
                }
            }
            // For entry rows, the parent holds the raw parent key for now; the owner matching
            // below compares it as a string and then replaces it with the owner object.
            if (parentColumn != null) {
                DbMetadataColumn c = table.getColumns().get(parentColumn.getName());
                obj.setParent(c == null ? null : r[c.getColumnIndex()]);
            }
            // Keyed by the raw key read; a key read twice keeps the later object.
            objs.put(r[pkIndex], obj);
        }
        if (!objs.isEmpty()) {
            // The child tables are queried with the raw keys read from this table.
            List<Object> pks = new ArrayList<>(objs.keySet());
            for (CollectionPropertyMap cpm : map.getCollectionProperties()) {
                ICollectionProperty cp = cpm.getDataEntityProperty();
                Map<Object, DynamicObject> items = readRows(route, cpm.getCollectionItemPropertyTypeMap(),
                        cpm.getParentColumn().getName(), pks, cpm.getParentColumn());
                Map<String, DynamicObject> owners = new HashMap<>();
                for (DynamicObject o : objs.values()) {
                    owners.put(String.valueOf(o.getPkValue()), o);
                }
                for (DynamicObject item : items.values()) {
                    DynamicObject owner = owners.get(String.valueOf(item.getParent()));
                    // An item whose parent key matches no owner here is skipped and left
                    // unattached.
                    if (owner == null) {
                        continue;
                    }
                    DynamicObjectCollection coll = (DynamicObjectCollection) cp.getValue(owner);
                    // An owner's collection is created on its first item and stored on the owner.
                    if (coll == null) {
                        coll = new DynamicObjectCollection((DynamicObjectType) cp.getItemType(), owner);
                        cp.setValueFast(owner, coll);
                    }
                    coll.add(item);
                    // The raw parent key is replaced by the owner object.
                    item.setParent(owner);
                }
            }
        }
        // Runs after the children are attached; each child call has already flagged its own rows,
        // so the whole tree counts as loaded and a later save updates it.
        for (DynamicObject obj : objs.values()) {
            type.setFromDatabase(obj);
        }
        return objs;
    }

    /**
     * Returns null, an absent class or a value already of the class unchanged. Numbers are
     * converted to the wanted type: e.g. BigDecimal 12 to Long gives 12L, and 1 to Boolean gives
     * true while 0 gives false. Other values wanted as String are trimmed, e.g. "ab  " becomes
     * "ab". Anything else is returned as is.
     */
    private static Object convert(Object v, Class<?> cls) {
        if (v == null || cls == null || cls.isInstance(v)) {
            return v;
        }
        // Number cases for classes not listed fall through to the String check and then return the
        // value unchanged.
        if (v instanceof Number) {
            Number n = (Number) v;
            if (cls == Long.class || cls == long.class) {
                return n.longValue();
            } else if (cls == Integer.class || cls == int.class) {
                return n.intValue();
            } else if (cls == java.math.BigDecimal.class) {
                // Built from the number's text rather than a double, so a value such as 0.1 is not
                // widened into a binary fraction.
                return new java.math.BigDecimal(n.toString());
            } else if (cls == Boolean.class || cls == boolean.class) {
                return n.intValue() != 0;
            } else if (cls == String.class) {
                return n.toString();
            }
        }
        // Reached for non-numbers, or for numbers when String was not wanted, which falls through
        // to return v.
        if (cls == String.class) {
            return String.valueOf(v).trim();
        }
        return v;
    }

    // ---------------------------------------------------------------- queries

    private MultiQuery multiQuery(String entityName, String selectFields, QFilter[] filters, String orderBy, int top,
            int start, int limit, Distinctable distinctable) {
        // Route and type come from the entity name; the callers pass either a top row count or a
        // start and limit, the others as -1.
        IDataEntityType type = getDataEntityType(entityName);
        return MultiQuery.create(route(type), type, selectFields, false, filters, null, null, orderBy, top, start, limit,
                null, hint, optimization, distinctable);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] fiters) {
        return queryDataSet(algoKey, entityName, selectFields, fiters, null, -1);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] fiters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, fiters, orderBy, -1);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] fiters, String orderBy, int rowCount) {
        return queryDataSet(algoKey, entityName, selectFields, fiters, orderBy, rowCount, null);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] fiters, String orderBy,
            int rowCount, Distinctable distinctable) {
        return multiQuery(entityName, selectFields, fiters, orderBy, rowCount, -1, -1, distinctable).query(algoKey);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
            int startRow, int rowCount) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, startRow, rowCount, null);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
            int startRow, int rowCount, Distinctable distinctable) {
        return multiQuery(entityName, selectFields, filters, orderBy, -1, startRow, rowCount, distinctable).query(algoKey);
    }

    @Override
    public DataSet pageQueryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
            int startRow, int rowCount, Distinctable distinctable) {
        // The same as the start and limit query.
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, startRow, rowCount, distinctable);
    }

    /**
     * All simple properties of the entities of those keys (params).
     */
    @Override
    public DataSet queryDataSet(String algoKey, String entityName, Object[] params) {
        IDataEntityType type = getDataEntityType(entityName);
        // Selects every simple property with a filter of key "in" the params.
        return queryDataSet(algoKey, entityName, simpleFields(type),
                new QFilter[] { new QFilter(type.getPrimaryKey().getName(), "in", Arrays.asList(params)) });
    }

    /**
     * Property names joined by commas, e.g. "id,number,name".
     */
    private static String simpleFields(IDataEntityType type) {
        StringBuilder s = new StringBuilder();
        for (ISimpleProperty p : type.getProperties().getSimpleProperties(true)) {
            s.append(s.length() > 0 ? "," : "").append(p.getName());
        }
        return s.toString();
    }

    @Override
    public DataSet queryDataSetAlone(Callable<DataSet> query) {
        // Handed straight to DB.queryAlone.
        return DB.queryAlone(query);
    }

    @Override
    public int count(String algoKey, String entityName, QFilter[] filters) {
        IDataEntityType type = getDataEntityType(entityName);
        // Counts over a query that selects only the primary key.
        return multiQuery(entityName, type.getPrimaryKey().getName(), filters, null, -1, -1, -1, null)
                .queryForCount(algoKey, false, -1);
    }

    @Override
    public int count(String algoKey, String entityName, String join, QFilter[] filters) {
        // The join argument is not used; the result is that of the count without it.
        return count(algoKey, entityName, filters);
    }

    @Override
    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinctable) {
        return count(algoKey, entityName, selectFields, filters, distinctable, -1);
    }

    @Override
    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinctable, int maxRow) {
        return multiQuery(entityName, selectFields, filters, null, maxRow, -1, -1, distinctable).queryForCount(algoKey, true, maxRow);
    }

    /**
     * sum/count of fields such as "sum(entry.qty)", rows repeated by joins counted once.
     */
    @Override
    public Object[] aggregate(String algoKey, String entityName, String[] fields, QFilter[] fiters) {
        // Each field must have the form func(prop). func is trimmed and lower-cased, prop is
        // trimmed, and value i is aliased "f" + i. E.g. {"sum(entry.qty)", "count(id)"} with key
        // "id" give funcs [sum, count], props [entry.qty, id] and the select entry.qty f0,entry.id
        // "entry.id",id f1,id "id".
        String[] funcs = new String[fields.length];
        String[] props = new String[fields.length];
        String[] aliases = new String[fields.length];
        StringBuilder select = new StringBuilder();
        java.util.Set<String> keys = new java.util.HashSet<>();
        IDataEntityType type = getDataEntityType(entityName);
        for (int i = 0; i < fields.length; i++) {
            String f = fields[i].trim();
            // The function name ends at the first "(" and the property at the last ")", so
            // parentheses inside the property stay part of it.
            int l = f.indexOf('(');
            funcs[i] = f.substring(0, l).trim().toLowerCase();
            props[i] = f.substring(l + 1, f.lastIndexOf(')')).trim();
            aliases[i] = "f" + i;
            select.append(select.length() > 0 ? "," : "").append(props[i]).append(' ').append(aliases[i]);
            // the key of the value's row, aliased as MultiQuery reads it ("id", "entry.id"): rows a
            // join repeats are summed once
            int dot = props[i].lastIndexOf('.');
            String path = dot == -1 ? null : props[i].substring(0, dot);
            String keyAlias = path == null ? "id" : path + ".id";
            // The set makes each path's key be selected once; e.g. two sums over entry fields add
            // "entry.id" only once.
            if (keys.add(keyAlias)) {
                // The owner type of a nested path is found by the full object name
                // entityName.path.
                IDataEntityType owner = path == null ? type : ORMConfiguration.innerGetDataEntityType(entityName + '.' + path, null);
                String key = (path == null ? "" : path + '.') + owner.getPrimaryKey().getName();
                select.append(',').append(key).append(' ').append('"').append(keyAlias).append('"');
            }
        }
        return multiQuery(entityName, select.toString(), fiters, null, -1, -1, -1, null).queryForAggregate(algoKey,
                new AggregateFuncs(funcs, props, aliases));
    }

    @Override
    public RowMeta createRowMeta(String entityName, String selectFields) {
        // Only the row meta of the selected fields, with no filters.
        return multiQuery(entityName, selectFields, null, null, -1, -1, -1, null).genRowMeta();
    }

    @Override
    public SqlTreeNode getQuerySql(String entityName, Object[] params) {
        IDataEntityType type = getDataEntityType(entityName);
        // Builds the SQL tree of the key query without running it.
        return multiQuery(entityName, simpleFields(type),
                new QFilter[] { new QFilter(type.getPrimaryKey().getName(), "in", Arrays.asList(params)) }, null, -1, -1, -1, null)
                .getQuerySql();
    }

    @Override
    public SqlTreeNode getQuerySql(String algoKey, String entityName, QFilter[] filters, String orderBy, int offset, int limit) {
        return getQuerySql(algoKey, entityName, filters, orderBy, offset, limit, null);
    }

    @Override
    public SqlTreeNode getQuerySql(String algoKey, String entityName, QFilter[] filters, String orderBy, int offset, int limit,
            Distinctable distinctable) {
        IDataEntityType type = getDataEntityType(entityName);
        return multiQuery(entityName, simpleFields(type), filters, orderBy, -1, offset, limit, distinctable).getQuerySql();
    }

    @Override
    public boolean isQueryInSameDB(String algoKey, String entityName, QFilter[] filters) {
        // True when MultiQuery builds exactly one query for the filters.
        return $createMultiQuery(algoKey, entityName, filters).getQueries().length == 1;
    }

    @Override
    public int getMaxQueryJoinTableCount(String algoKey, String entityName, QFilter[] filters, String selectFields) {
        return multiQuery(entityName, selectFields, filters, null, -1, -1, -1, null).getMaxQueryJoinTableCount();
    }

    @Override
    public MultiQuery $createMultiQuery(String algoKey, String entityName, QFilter[] filters) {
        IDataEntityType type = getDataEntityType(entityName);
        // A MultiQuery that selects only the primary key.
        return multiQuery(entityName, type.getPrimaryKey().getName(), filters, null, -1, -1, -1, null);
    }

    // ---------------------------------------------------------------- plain collections

    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        return toPlainDynamicObjectCollection(ds, 0, -1);
    }

    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int offset, int limit) {
        // offset and limit are applied while iterating, and every row is still read; e.g. offset 2
        // and limit 3 on 10 rows keep rows 2, 3 and 4, counted from 0.
        List<Row> rows = new ArrayList<>();
        int i = 0;
        for (Row row : ds) {
            // The row count is passed as 0 and -1 below, so the rows are not sliced a second time.
            if (i++ >= offset && (limit < 0 || rows.size() < limit)) {
                rows.add(row);
            }
        }
        return toPlainDynamicObjectCollection(rows, ds.getRowMeta(), 0, -1);
    }

    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(CachedDataSet ds, int offset, int limit) {
        // The cached set slices itself through getList.
        return toPlainDynamicObjectCollection(ds.getList(offset, limit), ds.getRowMeta(), 0, -1);
    }

    /**
     * The rows as entities of a type with one property per field (named by the field's alias).
     */
    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(List<Row> rows, RowMeta rowMeta, int offset, int limit) {
        // Each call registers a new type named "plain" with one simple property per field, named
        // by the field's alias and typed by its Java class, or Object when it has none.
        DynamicObjectType type = new DynamicObjectType("plain");
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            Class<?> cls = rowMeta.getFieldDataType(i).getJavaClass();
            type.registerProperty(new DynamicSimpleProperty(rowMeta.getFieldAlias(i), cls == null ? Object.class : cls, null));
        }
        DynamicObjectCollection ret = new DynamicObjectCollection(type, null);
        int n = 0;
        for (Row row : rows) {
            // The same slicing rule: rows before offset are skipped, and so are rows once limit is
            // reached, when limit is not negative.
            if (n++ < offset || (limit >= 0 && ret.size() >= limit)) {
                continue;
            }
            DynamicObject obj = (DynamicObject) type.createInstance();
            // Field i is written to storage slot i, in the order the properties were registered
            // above.
            Object[] storage = obj.getDataStorage();
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                storage[i] = row.get(i);
            }
            ret.add(obj);
        }
        return ret;
    }
}
