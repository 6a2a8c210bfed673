/*
 * Maps primary keys of sharded tables to their shard index numbers, which are held in a per-table
 * PK table with columns fpk and findex. Lookups check the in-memory cache first, query the PK
 * table only for keys it misses, and then cache what they find. Inserts are queued on a shared
 * batch action and updates run at once; both write the new index into the cache. All queries are
 * wrapped in a no-sharding hint and run inside an XDB manage context, and some steps report spans
 * to the current metrics collector.
 */
package kd.bos.xdb.sharding.indexpk;

import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.xpm.metrics.action.ActionMetric;
import kd.bos.xdb.xpm.metrics.action.sharding.pk.QueryByPKBlockSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.pk.QueryByPKSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.pk.UpdatePKIndexSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * Its state is a per-name cache plus a batch size read once. Every PK-table statement is rebuilt
 * from the logical table name on each call.
 */
public final class IndexPKStore {
    /**
     * Always an IndexPKLocalCache keyed by the store name. Every lookup, insert and update reads
     * or writes through it.
     */
    private final IndexPKCache pkCache;
    private final String name;
    /**
     * Read from configuration once per store. It caps how many keys go into one PK-table query.
     */
    private final int batchSize = XDBConfig.get().getQueryIndexBatchSize();

    public IndexPKStore(String name) {
        this.name = name;
        this.pkCache = new IndexPKLocalCache(name);
    }

    public void initCacheSize(String tableName) {
        this.pkCache.initCache(tableName);
    }

    public void clear(String... tableNames) {
        this.pkCache.clear(tableNames);
    }

    public void setCache(String tableName, long index, Object pk) {
        this.pkCache.set(tableName, index, pk);
    }

    public Long getCache(ActionMetric am, String tableName, Object pk) {
        return this.pkCache.get(am, tableName, pk);
    }

    /**
     * Returns the distinct shard indexes for the given keys, in no set order. A lone key may be a
     * null, an Object[], a primitive array or a scalar. Two or more keys take the cached bulk
     * path.
     */
    public long[] getOrQueryPKShardingIndex(ActionMetric am, String tableName, Object... pks) {
        if (pks.length == 1) {
            if (pks[0] == null) {
                // A single null key has no index, so nothing is looked up.
                return ArrayUtil.EMPTY_INDEXIES;
            } else {
                // An array passed as the only vararg is unwrapped into its elements and resolved
                // through the multi-key path.
                if (pks[0].getClass().isArray()) {
                    if (pks[0].getClass() == Object[].class) {
                        pks = (Object[]) pks[0];
                    } else {
                        // Primitive arrays such as long[] cannot be cast to Object[]. Each element
                        // is boxed through reflection instead, so long[]{5, 7} becomes
                        // Object[]{5L, 7L}.
                        Object array = pks[0];
                        int n = Array.getLength(array);
                        pks = new Object[n];

                        for (int i = 0; i < n; i++) {
                            pks[i] = Array.get(array, i);
                        }
                    }

                    return this.getOrQueryPKShardingIndex(am, tableName, pks);
                } else {
                    Long v = this.pkCache.get(am, tableName, pks[0]);
                    if (v != null) {
                        return new long[]{v.longValue()};
                    } else {
                        long[] indexies = this._queryShardingIndexWithoutCache(tableName, pks);
                        // The key is cached only when exactly one index came back. An empty result
                        // leaves the cache untouched, so the next call queries again.
                        if (indexies.length == 1) {
                            this.pkCache.set(tableName, indexies[0], pks[0]);
                        }

                        return indexies;
                    }
                }
            }
        } else {
            // The set removes duplicates. Ten keys spread over two shards yield a two-element
            // result.
            Set<Long> ret = new HashSet(pks.length);
            List<Object> noCachePKs = new ArrayList(pks.length);
            // The cache answers with a map from each key to its index, or to null when it has
            // none. The null entries are the ones that still need a database query.
            Map<Object, Long> pkIndexMap = this.pkCache.get(am, tableName, pks);
            Iterator cachedIterator = pkIndexMap.entrySet().iterator();

            while (cachedIterator.hasNext()) {
                Map.Entry<Object, Long> entry = (Map.Entry) cachedIterator.next();
                Long index = entry.getValue();
                if (index != null) {
                    ret.add(index);
                } else {
                    noCachePKs.add(entry.getKey());
                }
            }

            if (!noCachePKs.isEmpty()) {
                // Keys absent from the PK table are simply missing from the returned map, so they
                // add no index and are not cached.
                Map<Object, Long> map = this._queryShardingIndexWithoutCache(tableName, noCachePKs);
                if (!map.isEmpty()) {
                    ret.addAll(map.values());
                    Iterator queriedIterator = map.entrySet().iterator();

                    while (queriedIterator.hasNext()) {
                        Map.Entry<Object, Long> entry = (Map.Entry) queriedIterator.next();
                        this.pkCache.set(tableName, entry.getValue().longValue(), entry.getKey());
                    }
                }
            }

            return ArrayUtil.toArray(ret);
        }
    }

    /**
     * Bulk lookup that keeps the key-to-index pairing so callers can cache each pair. Keys are
     * queried in segments of batchSize, and results from all segments are merged into one map.
     */
    private Map<Object, Long> _queryShardingIndexWithoutCache(String tableName, List<Object> noCachePKs) {
        Map<Object, Long> ret = new HashMap();
        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
        // With a batch size of 500, 1200 keys become three segments of 500, 500 and 200, each run
        // as its own query.
        Object[] segments = ArrayUtil.split(noCachePKs.toArray(), this.batchSize);
        int segmentCount = segments.length;

        for (int s = 0; s < segmentCount; ++s) {
            Object[] segpks = (Object[]) segments[s];
            StringBuilder sb = new StringBuilder();
            // The hint keeps this lookup from being routed through sharding itself, since the PK
            // table is read directly.
            sb.append(NoShardingHint.genNoShardingSQL("select fpk,findex from " + TableName.of(tableName).getPKTable() + " where fpk "));
            String sql = this.getParamInSQLByDBType(sb, segpks.length, dbType);

            try {
                XDBManageContext xm = XDB.get().withManageContext();
                Throwable xmError = null;

                // The nested try/finally closes the result set before the manage context. A close
                // failure during another error is added as suppressed rather than hiding the first
                // error.
                try {
                    ResultSet rs = XDB.get().query(sql, segpks);
                    Throwable rsError = null;

                    try {
                        // Numeric keys are normalized to Long so lookups match the cached keys
                        boolean longType = false;
                        // The first row decides the key type for the rest of the segment. The
                        // choice is made again for each segment.
                        if (rs.next()) {
                            Object key = rs.getObject(1);
                            if (key instanceof Number) {
                                ret.put(rs.getLong(1), rs.getLong(2));
                                longType = true;
                            } else {
                                ret.put(key, rs.getLong(2));
                            }
                        }

                        if (longType) {
                            while (rs.next()) {
                                ret.put(rs.getLong(1), rs.getLong(2));
                            }
                        } else {
                            while (rs.next()) {
                                ret.put(rs.getObject(1), rs.getLong(2));
                            }
                        }
                    } catch (Throwable t) {
                        rsError = t;
                        throw t;
                    } finally {
                        if (rs != null) {
                            if (rsError != null) {
                                try {
                                    rs.close();
                                } catch (Throwable closeError) {
                                    rsError.addSuppressed(closeError);
                                }
                            } else {
                                rs.close();
                            }
                        }
                    }
                } catch (Throwable t) {
                    xmError = t;
                    throw t;
                } finally {
                    if (xm != null) {
                        if (xmError != null) {
                            try {
                                xm.close();
                            } catch (Throwable closeError) {
                                xmError.addSuppressed(closeError);
                            }
                        } else {
                            xm.close();
                        }
                    }

                }
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
        }

        // One span covering every segment is recorded, and only when action metrics are on.
        MetricsCollector mc = MetricsCollector.getCurrent();
        if (mc.isActionMetricEnabled()) {
            mc.actionMetric().stat(new QueryByPKSpan(tableName, ret));
        }

        return ret;
    }

    /**
     * Index-only lookup used when the caller does not need to know which key maps to which index.
     * A single key goes through the point query; more keys are run in batchSize segments.
     */
    private long[] _queryShardingIndexWithoutCache(String tableName, Object... pks) {
        // Lets a caller pass an Object[] as the lone vararg and have it treated as the key list.
        if (pks.length == 1 && pks[0] != null && pks[0].getClass().isArray()) {
            pks = (Object[]) pks[0];
        }

        if (pks.length == 1) {
            Long v = this._getShardingIndexWithoutCache(tableName, pks[0]);
            // A key not found in the PK table gives an empty array, not an error.
            return v == null ? ArrayUtil.EMPTY_INDEXIES : new long[]{v.longValue()};
        } else {
            // The initial capacity is capped at 1000 so a very large key list does not pre-size a
            // huge set.
            Set<Long> ret = new HashSet(Math.min(1000, pks.length));
            DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
            Object[] segments = ArrayUtil.split(pks, this.batchSize);
            int segmentCount = segments.length;

            for (int s = 0; s < segmentCount; ++s) {
                Object[] segpks = (Object[]) segments[s];
                // DISTINCT lets the database collapse many keys on the same shard into one row per
                // index.
                StringBuilder sb = new StringBuilder(NoShardingHint.genNoShardingSQL("select distinct findex from " + TableName.of(tableName).getPKTable() + " where fpk "));
                String sql = this.getParamInSQLByDBType(sb, segpks.length, dbType);

                try {
                    XDBManageContext xm = XDB.get().withManageContext();
                    Throwable xmError = null;

                    try {
                        ResultSet rs = XDB.get().query(sql, segpks);
                        Throwable rsError = null;

                        try {
                            while (rs.next()) {
                                ret.add(rs.getLong(1));
                            }
                        } catch (Throwable t) {
                            rsError = t;
                            throw t;
                        } finally {
                            if (rs != null) {
                                if (rsError != null) {
                                    try {
                                        rs.close();
                                    } catch (Throwable closeError) {
                                        rsError.addSuppressed(closeError);
                                    }
                                } else {
                                    rs.close();
                                }
                            }

                        }
                    } catch (Throwable t) {
                        xmError = t;
                        throw t;
                    } finally {
                        if (xm != null) {
                            if (xmError != null) {
                                try {
                                    xm.close();
                                } catch (Throwable closeError) {
                                    xmError.addSuppressed(closeError);
                                }
                            } else {
                                xm.close();
                            }
                        }

                    }
                } catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            }

            MetricsCollector mc = MetricsCollector.getCurrent();
            if (mc.isActionMetricEnabled()) {
                // The array is built before the span so the same indexes are both recorded and
                // returned.
                long[] indexies = ArrayUtil.toArray(ret);
                mc.actionMetric().stat(new QueryByPKBlockSpan(tableName, pks, indexies));
                return indexies;
            } else {
                return ArrayUtil.toArray(ret);
            }
        }
    }

    /**
     * Appends paramLen comma-separated placeholders, so 3 gives "?,?,?".
     */
    private void toParamArray(StringBuilder inParam, int paramLen) {
        for (int i = 0; i < paramLen; ++i) {
            if (i > 0) {
                inParam.append(',');
            }

            inParam.append('?');
        }

    }

    /**
     * Finishes a query ending in "where fpk " with an IN clause of pksLen placeholders, then
     * applies the dialect.
     */
    private String getParamInSQLByDBType(StringBuilder sb, int pksLen, DBType dbType) {
        StringBuilder inParam;
        switch (dbType) {
            case dm:
            case oracle:
                // Split the IN list into OR-joined groups of at most 1000 parameters
                int paramLen = pksLen;
                // Number of groups rounded up: 2500 keys give 3 groups and 1000 keys give 1.
                int groupsLeft = paramLen % 1000 == 0 ? paramLen / 1000 : paramLen / 1000 + 1;

                // Tracing 2500 keys: two passes append "in(" plus 1000 placeholders plus ") or fpk
                // ", and the third pass, with groupsLeft at 1, appends " in(" plus 500
                // placeholders and returns.
                for (; paramLen > 0; paramLen -= 1000) {
                    inParam = new StringBuilder(paramLen * 2);
                    // The last group closes the clause without a trailing "or". This also covers
                    // lists of 1000 or fewer in a single group.
                    if (groupsLeft == 1) {
                        this.toParamArray(inParam, paramLen);
                        sb.append(" in(");
                        sb.append(inParam);
                        sb.append(')');
                        return KSQL.dialect(sb.toString());
                    }

                    this.toParamArray(inParam, 1000);
                    sb.append("in(");
                    sb.append(inParam);
                    sb.append(") or fpk ");
                    inParam.delete(0, inParam.length());
                    --groupsLeft;
                }
                break;
            // These dialects take one IN list of any length here. Segment size is bounded only by
            // batchSize.
            case gs:
            case gs100:
            case mysql:
            case postgresql:
            case sqlserver:
                inParam = new StringBuilder(pksLen * 2);
                this.toParamArray(inParam, pksLen);
                sb.append(" in(");
                sb.append(inParam);
                sb.append(')');
                break;
            // Any other database type has no IN-list builder and fails fast.
            default:
                throw new UnsupportedOperationException("Unsupport dbType: " + dbType);
        }

        return KSQL.dialect(sb.toString());
    }

    /**
     * Point lookup of one key's index. It returns null when the PK table has no row for it, and
     * only the first row is read.
     */
    private Long _getShardingIndexWithoutCache(String tableName, Object pk) {
        String sql = NoShardingHint.genNoShardingSQL("select findex from " + TableName.of(tableName).getPKTable() + " where fpk=?");
        sql = KSQL.dialect(sql);
        MetricsCollector mc = MetricsCollector.getCurrent();

        try {
            XDBManageContext xm = XDB.get().withManageContext();
            Throwable xmError = null;

            try {
                ResultSet rs = XDB.get().query(sql, new Object[]{pk});
                Throwable rsError = null;

                try {
                    if (rs.next()) {
                        // A metric span is recorded only on a hit; misses leave no span.
                        if (mc.isActionMetricEnabled()) {
                            long index = rs.getLong(1);
                            mc.actionMetric().stat(new QueryByPKSpan(tableName, pk, index));
                        }

                        return rs.getLong(1);
                    }
                } catch (Throwable t) {
                    rsError = t;
                    throw t;
                } finally {
                    if (rs != null) {
                        if (rsError != null) {
                            try {
                                rs.close();
                            } catch (Throwable closeError) {
                                rsError.addSuppressed(closeError);
                            }
                        } else {
                            rs.close();
                        }
                    }

                }

                return null;
            } catch (Throwable t) {
                xmError = t;
                throw t;
            } finally {
                if (xm != null) {
                    if (xmError != null) {
                        try {
                            xm.close();
                        } catch (Throwable closeError) {
                            xmError.addSuppressed(closeError);
                        }
                    } else {
                        xm.close();
                    }
                }

            }
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * Queues one PK-table row for a new record. The row holds its index, its key, and the value of
     * each index-defined field present in the parameter group.
     */
    public void insertPKShardingIndex(String tableName, long index, String pkField, IndexDefine[] indexDefines, ParamsGroup pg) {
        // The key is the first value bound to the first parameter key for the key field. The group
        // must therefore hold at least one value for that field.
        Object pk = pg.get(pg.keys(pkField).iterator().next()).get(0);
        BatchInsertIndexPKAction action = BatchInsertIndexPKAction.getOrCreate();
        // The insert SQL is built only by the first call on a batch action. Later calls add
        // parameters only, so they must yield the same column list.
        boolean buildSQL = !action.hasSetSQL();
        StringBuilder sql = buildSQL ? (new StringBuilder(256)).append("insert into ").append(TableName.of(tableName).getPKTable()).append("(findex,fpk") : null;
        Object[] params;
        if (indexDefines != null && indexDefines.length > 0) {
            List<Object> list = new ArrayList();
            list.add(index);
            list.add(pk);
            int indexCount = 0;

            for (IndexDefine def : indexDefines) {
                Set<ParamsGroup.ParameterKey> fieldKeys = pg.keys(def.getField());
                // Fields with no bound parameter are left out of both the column list and the
                // values. With defines [a,b] and only a bound, the SQL is "(findex,fpk,a) values
                // (?,?,?)".
                if (!fieldKeys.isEmpty()) {
                    if (buildSQL) {
                        sql.append(',').append(def.getField());
                    }

                    // Parameter order is findex, fpk, then the present index fields in define
                    // order, matching the column list built alongside.
                    list.add(pg.get(fieldKeys.iterator().next()).get(0));
                    ++indexCount;
                }
            }

            if (buildSQL) {
                sql.append(") values (?,?");

                for (int i = 0; i < indexCount; ++i) {
                    sql.append(',').append('?');
                }

                sql.append(')');
            }

            params = list.toArray();
        } else {
            if (buildSQL) {
                sql.append(") values (?,?)");
            }

            params = new Object[]{index, pk};
        }

        if (buildSQL) {
            action.setSQL(KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString())));
        }

        action.addBatch(params);
        // The index is cached as soon as the row is added to the batch, so later lookups in this
        // store can resolve the key without reading the PK table.
        this.pkCache.set(tableName, index, pk);
    }

    /**
     * Moves an existing key to a new index by rewriting its PK-table row immediately, not through
     * the batch action.
     */
    public void updatePKShardingIndex(String tableName, long index, Object pk) {
        String sql = NoShardingHint.genNoShardingSQL("update " + TableName.of(tableName).getPKTable() + " set findex=? where fpk=?");
        sql = KSQL.dialect(sql);

        try {
            XDBManageContext xm = XDB.get().withManageContext();
            Throwable xmError = null;

            try {
                XDB.get().execute(sql, new Object[]{index, pk});
                // The cache is set only after the update returns. A failing statement leaves the
                // old cached index in place.
                this.pkCache.set(tableName, index, pk);
            } catch (Throwable t) {
                xmError = t;
                throw t;
            } finally {
                if (xm != null) {
                    if (xmError != null) {
                        try {
                            xm.close();
                        } catch (Throwable closeError) {
                            xmError.addSuppressed(closeError);
                        }
                    } else {
                        xm.close();
                    }
                }

            }
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }

        // A metric span is recorded only after the update has succeeded.
        MetricsCollector mc = MetricsCollector.getCurrent();
        if (mc.isActionMetricEnabled()) {
            mc.actionMetric().stat(new UpdatePKIndexSpan(tableName, pk, index));
        }

    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Creates the PK table for a table's key type if it does not exist yet. Configs that are not
     * main-table configs, or a null key type, cause no creation.
     */
    public static void ensureCreatePKTable(ShardingConfig config, String pkTable, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines) {
        if (config instanceof MainTableConfig) {
            try {
                // The existence check comes first so an existing PK table and its data are left
                // untouched.
                if (!XDBConfig.getTableManager().existTable(pkTable) && null != type) {
                    XDBConfig.getTableManager().createPKTable(pkTable, type, drr, indexDefines);
                }

            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
        }
    }
}
