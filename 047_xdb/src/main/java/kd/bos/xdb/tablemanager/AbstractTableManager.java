/*
 * Creates the physical tables of a sharded table (prototype, original snapshot, original and
 * numbered sharding tables) by copying an existing table's structure. createTableLike records a
 * metric, chooses a copy routine for MySQL, Oracle, DM or PostgreSQL, and runs it under a per-name
 * lock only when the target is missing. MySQL uses CREATE TABLE LIKE; the others rebuild columns,
 * primary key and indexes from metadata. For main-table configs, copying an original into a
 * prototype adds or reshapes indexes over the sharding fields, and copying a prototype back into
 * an original drops the generated XDB_IDX_ indexes.
 */
package kd.bos.xdb.tablemanager;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.bundle.BosRes;
import kd.bos.util.DisCardUtil;
import kd.bos.util.JSONUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.Imeta;
import kd.bos.xdb.tablemanager.meta.IndexColumnString;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.MetaFactory;
import kd.bos.xdb.tablemanager.meta.PkInfo;
import kd.bos.xdb.xpm.metrics.action.sharding.table.CreateTableSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public abstract class AbstractTableManager implements TableManager, XDBLogable {

    /**
     * Optional; while it is null, fireTableCreated does nothing.
     */
    private ChangeTableCacheNotifier changeTableCacheNotifier;
    protected TableVersionUpdator tableVersionUpdator;

    protected void fireTableCreated(String tableName, long currentVersion) {
        if (this.changeTableCacheNotifier != null) {
            this.changeTableCacheNotifier.notifyCreated(tableName, currentVersion);
        }
    }

    public ChangeTableCacheNotifier getChangeTableCacheNotifier() {
        return changeTableCacheNotifier;
    }

    @Override
    public void setChangeTableCacheNotifier(ChangeTableCacheNotifier changeTableCacheNotifier) {
        this.changeTableCacheNotifier = changeTableCacheNotifier;
    }

    @Override
    public void setTableVersionUpdator(TableVersionUpdator tableVersionUpdator) {
        this.tableVersionUpdator = tableVersionUpdator;
    }
    
    @Override
    public TableVersionUpdator getTableVersionUpdator() {
        return this.tableVersionUpdator;
    }

    /**
     * The three cache methods do nothing at this level.
     */
    @Override
    public void clearCahce(String tableName) {}

    @Override
    public void add2Cahce(String specificTableName) {}

    @Override
    public void removeCahce(String specificTableName) {}

    @Override
    public String createShardingTable(String tableName, long shardingIndex) throws SQLException {

        // The sharding table is copied from the prototype table, so the prototype must exist
        // first; an existing sharding table is left as it is and its name is still returned.
        TableName tn = TableName.of(tableName);
        String prototypeTable = tn.getPrototypeTable();
        String shardingTable = tn.getShardingTable(shardingIndex);
        createTableLike(shardingTable, prototypeTable);

        return shardingTable;
    }

    @Override
    public String createPrototypeTable(String tableName) throws SQLException {
        // Both tables are copied from the original table, not from each other;
        // original-to-prototype is the pairing that makes handleIndexFieldCombinations add
        // sharding-field indexes for main-table configs.
        TableName tn = TableName.of(tableName);

        // 创建原始临时表
        createTableLike(tn.getOriginalsnapTable(), tn.getOriginalName());
        // 从Main表
        createTableLike(tn.getPrototypeTable(), tn.getOriginalName());

        return tn.getPrototypeTable();
    }
    
    @Override
    public String createOriginalTable(String tableName, boolean isOriSnap) throws SQLException {
        TableName tn = TableName.of(tableName);

        // A snapshot source only copies structure; a prototype source also triggers removal of the
        // generated XDB_IDX_ indexes for main-table configs.
        if (isOriSnap) {
            createTableLike(tn.getOriginalName(), tn.getOriginalsnapTable());;
        }else {
            createTableLike(tn.getOriginalName(), tn.getPrototypeTable());;
        }
        
        return tn.getOriginalName();
    }

    private void createTableLike(String table, String likeTable) throws SQLException {
        // The metric is recorded before the existence check, so it is also counted when the table
        // already exists and nothing is created.
        MetricsCollector mc = MetricsCollector.getCurrent();
        if (mc.isActionMetricEnabled()) {
            mc.actionMetric().stat(new CreateTableSpan(table, likeTable));
        }

        // Read once from the current connection holder and captured by the lambda, which runs
        // later inside the lock.
        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();

        // The copy is deferred in a Callable so that it runs only under the lock and only when
        // existTable reports the table missing.
        Callable<?> call = () -> {
            switch (dbType) {
                case dm: {
                    __doCreateTableLike_dm(table, likeTable);
                    break;
                }
                case mysql: {
                    __doCreateTableLike(table, likeTable);
                    break;
                }
                case oracle: {
                    __doCreateTableLike_oracle(table, likeTable);
                    break;
                }
                case postgresql: {
                    __doCreateTableLike_pg(table, likeTable);
                    break;
                }
                // Any other database fails here; being unchecked, the exception is then wrapped by
                // ExceptionUtil in the catch below.
                default:
                    throw new UnsupportedOperationException(BosRes.get("bos-xdb", "AbstractTableManager_0", "尚未实现复制表结构和索引: dbType={0}", dbType));
            }
            return null;
        };

        // Every database, MySQL too (its index adjustment must run only for the table's creator),
        // serializes creation per table name and checks existence inside the lock, so concurrent
        // creators do not collide. Checked exceptions other than SQLException are wrapped.
        LockCreateTableCall.lockAndCall(table, () -> {
            if (!existTable(table)) {
                try {
                    call.call();
                } catch (Exception e) {
                    if (e instanceof SQLException) {
                        throw (SQLException) e;
                    }
                    throw ExceptionUtil.wrap(e);
                }
            }
        });

    }

    private void __doCreateTableLike(String table, String likeTable) throws SQLException {
        // IF NOT EXISTS leaves the statement without effect if the table is already there; as with
        // every statement built in this class, it gets the no-sharding hint and goes through
        // KSQL.dialect.
        String sql = NoShardingHint.genNoShardingSQL("create table if not exists " + table + " like " + likeTable);
        sql = KSQL.dialect(sql);

        // The statements run on a separate XDBExternal opened with requiresNew and closed by
        // try-with-resources.
        try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.__doCreateTableLike")) {
            xdbe.execute(sql);
            // 根据索引字段组合复制生成新的索引表
            handleIndexFieldCombinations(xdbe, table, likeTable);
        }
    }

    private void __doCreateTableLike_pg(String table, String likeTable) throws SQLException {
        // 通过组装建表语句复制表结构
        likeTable = likeTable.toLowerCase();
        __doCreateTableLikeByAssembleSql(table, likeTable);
    }

    private void __doCreateTableLike_dm(String table, String likeTable) throws SQLException {
        // DM shares the Oracle path, so its source name is upper-cased too.
        __doCreateTableLike_oracle(table, likeTable);
    }

    private void __doCreateTableLike_oracle(String table, String likeTable) throws SQLException {
        likeTable = likeTable.toUpperCase();
        __doCreateTableLikeByAssembleSql(table, likeTable);
    }

    private void __doCreateTableLikeByAssembleSql(String table, String likeTable) throws SQLException {
        // Checked again here, even though createTableLike has already checked under the lock.
        if (!existTable(table)) {
            try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.__doCreateTableLikeByAssembleSql")) {
                // 组装创建表SQL语句，执行创建表语句。
                Imeta meta = MetaFactory.getMeta();
                List<Column> columnList = meta.queryColumns(likeTable);
                String createTableSQL = meta.createTableSql(table, columnList);
                createTableSQL = KSQL.dialect(NoShardingHint.genNoShardingSQL(createTableSQL));

                xdbe.execute(createTableSQL);

                // 查询PK键
                PkInfo pkInfo = meta.queryPkInfo(likeTable);
                // A null index name means the source has no primary key, so no key statement is
                // run.
                if (null != pkInfo.getIndexName()) { // 有PK键则添加。
                    // 组装添加PK键SQL语句，执行添加PK键语句。
                    String createTablePK = meta.createPkIndexSql(table, pkInfo);
                    createTablePK = KSQL.dialect(NoShardingHint.genNoShardingSQL(createTablePK));
                    xdbe.execute(createTablePK);
                }

                // 查询表是否有索引
                List<CreateIndexSqlInfo> createIndexSqlInfoList = meta.createIndexSql(table, likeTable, pkInfo);
                for (CreateIndexSqlInfo indexInfo : createIndexSqlInfoList) {

                    String createIndexSql = indexInfo.getCreateIndexSql();
                    createIndexSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createIndexSql));
                    // 执行添加索引语句
                    xdbe.execute(createIndexSql);
                }
                // 根据索引字段组合复制生成新的索引表
                handleIndexFieldCombinations(xdbe, table, likeTable);
            }
        }
    }

    /**
     * 根据索引字段组合复制生成新的索引表
     */
    private void handleIndexFieldCombinations(XDBExternal xdbe, String table, String likeTable) {

        // Both names are parsed so their kinds can be tested; the config is looked up by the new
        // table's original name, and nothing happens unless it is a MainTableConfig.
        TableName likeTableName = TableName.of(likeTable);
        TableName tableName = TableName.of(table);

        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName.getOriginalName());

        if (config instanceof MainTableConfig) {

            if (tableName.isPrototypeTable() && likeTableName.isOriginalTable()) {
                // Note the argument order: the source table goes first in this call.
                createIndexShardFieldCombinations(xdbe, likeTable, table);
            }

            if (tableName.isOriginalTable() && likeTableName.isPrototypeTable()) {
                // The prototype keeps the generated indexes; only the restored original loses
                // them.
                dropIndexShardFieldCombinations(table);
            }
        }
    }

    private void createIndexShardFieldCombinations(XDBExternal xdbe, String likeTable, String table) {

        // The config found under likeTable must be a MainTableConfig, or this cast fails; without
        // a MapStrategy, retainFields stays equal to all sharding fields and the source indexes
        // are used unchanged for the coverage check at the end.
        MainTableConfig mainTableConfig = (MainTableConfig) XDBConfig.getShardingConfigProvider().getConfig(likeTable);
        String[] shardingFields = mainTableConfig.getShardingFields();

        String[] retainFields = shardingFields;

        Imeta imeta = MetaFactory.getMeta();
        // 查询表是否有索引
        List<IndexInfo> indexInfoList = imeta.queryIndexInfos(likeTable);

        try {
            // A JSON serialization failure only loses this log line and never stops index
            // creation.
            log.info(MessageFormat.format("AbstractTableManager getTableIndex likeTable:{0},table,{1},indexInfoList:{2}", likeTable, table, JSONUtils.toString(indexInfoList)));
        } catch (IOException ex) {
            DisCardUtil.discard();
        }

        ShardingStrategy shardingStrategy = XDBConfig.getShardingConfigProvider().getConfig(likeTable).getShardingStrategy();

        if (shardingStrategy instanceof MapStrategy) { // 只处理MapStrategy策略

            // delFieldsList becomes the sharding fields that are not retained, removed by exact
            // string match, while index columns are later matched against it ignoring case.
            retainFields = ((MapStrategy)shardingStrategy).getRetainIndexFields();

            // 去除需要删除的索引字段
            List<String> delFieldsList = new ArrayList<String>(Arrays.asList(shardingFields));
            List<String> retainFieldsList =  new ArrayList<String>(Arrays.asList(retainFields));
            delFieldsList.removeAll(retainFieldsList);

            // 待删除的索引名称集合
            Set<String> delIndex = new HashSet<>();

            List<IndexInfo> retainIndexInfoList = new ArrayList<>(10);
            // 判断索引列字段是否在剔除的字段列表中,删除则加至删除索引集合中
            for (IndexInfo indexInfo : new ArrayList<>(indexInfoList)) {
                IndexInfo retainIndexInfo = new IndexInfo();
                retainIndexInfo.setIndexType(indexInfo.getIndexType());
                retainIndexInfo.setIndexName(indexInfo.getIndexName());
                retainIndexInfo.setUnique(indexInfo.isUnique());
                retainIndexInfo.setCreateIndexSql(indexInfo.getCreateIndexSql());

                List<IndexColumnString> columnStringList = indexInfo.getColumnNameList();
                boolean isRemove = false;
                for (IndexColumnString columnString: columnStringList) {
                    boolean isFind = false;
                    for (String field : delFieldsList) {
                        if (columnString.getColumn().equalsIgnoreCase(field)) {
                            isRemove = true;
                            isFind = true;
                            break;
                        }
                    }
                    if (isFind) {
                        isRemove = isRemove ? isRemove : isFind;
                    }else {
                        retainIndexInfo.addIndexColumn(columnString);
                    }
                }
                if (isRemove) {
                    delIndex.add(indexInfo.getIndexName());
                }
                if (retainIndexInfo.getColumnNameList() != null) {
                    retainIndexInfoList.add(retainIndexInfo);
                }
            }

            log.info(MessageFormat.format("AbstractTableManager delIndex:{0},retainFields:{1}",delIndex.toString(),Arrays.toString(retainFields)));

            // Drop and rebuild happen only when at least one index used a removed field; otherwise
            // the unmodified copies are still used for coverage below.
            if (!delIndex.isEmpty()) {
                try {
                    log.info(MessageFormat.format("AbstractTableManager duplicate removal before retainIndexInfoList:{0}", JSONUtils.toString(retainIndexInfoList)));
                } catch (IOException e) {
                    DisCardUtil.discard();
                }

                if (retainIndexInfoList.size() > 0) {
                    // 去重 2个索引的前缀字段相同时，删除字段较少的那个索引
                    Set<String> duplicateKey =  new HashSet<>();
                    // Each pair is compared once, because j skips every position up to and
                    // including i, so only later entries are set against earlier ones.
                    int i = 0;
                    List<IndexInfo> tempIndexInfoList = retainIndexInfoList;
                    for (IndexInfo indexInfo : tempIndexInfoList) {
                        i++;
                        int j = 0;
                        for (IndexInfo innerIndexInfo : tempIndexInfoList) {
                            if (++j <= i) {
                                continue;
                            }

                            // 相同同一个索引不处理
                            if (indexInfo.getIndexName().equals(innerIndexInfo.getIndexName())) {
                                continue;
                            }

                            // 循环对比2个索引相同的字段
                            List<IndexColumnString> columnNameList = indexInfo.getColumnNameList();
                            List<IndexColumnString> innerColumnNameList = innerIndexInfo.getColumnNameList();

                            // Comparing only the shorter length means an index whose columns are a
                            // leading part of the other's clashes with it; names are compared
                            // case-sensitively here.
                            int n = Math.min(columnNameList.size(), innerColumnNameList.size());

                            boolean isDel = true;
                            for (int k = 0; k < n; k++) {
                                if (!columnNameList.get(k).getColumn().equals(innerColumnNameList.get(k).getColumn())) {
                                    isDel = false;
                                    break;
                                }
                            }

                            // 2个索引相同字段的前n项完全一样，保留较长的索引
                            if (isDel) {
                                // A clashing index already marked for deletion is just flagged as
                                // duplicate so it is not rebuilt; otherwise the shorter one (the
                                // outer one on a tie) is both flagged and marked. Example:
                                // unmarked (c) and (c, d) drop (c) and keep (c, d).
                                if (delIndex.contains(indexInfo.getIndexName())) {
                                    duplicateKey.add(indexInfo.getIndexName());
                                }else if (delIndex.contains(innerIndexInfo.getIndexName())) {
                                    duplicateKey.add(innerIndexInfo.getIndexName());
                                }else {
                                    if (columnNameList.size() > innerColumnNameList.size()) {
                                        duplicateKey.add(innerIndexInfo.getIndexName());
                                        delIndex.add(innerIndexInfo.getIndexName());
                                    }else {
                                        duplicateKey.add(indexInfo.getIndexName());
                                        delIndex.add(indexInfo.getIndexName());
                                    }
                                }
                            }
                        }
                    }

                    // The retained list is rebuilt without duplicate names, while
                    // tempIndexInfoList still refers to the earlier list.
                    retainIndexInfoList = new ArrayList<>();
                    // 剔除重复索引
                    for (IndexInfo indexInfo : tempIndexInfoList) {
                        boolean isDuplicate = false;
                        for (String str : duplicateKey) {
                            if (indexInfo.getIndexName().equals(str)) {
                                isDuplicate = true;
                                break;
                            }
                        }
                        if (!isDuplicate) {
                            retainIndexInfoList.add(indexInfo);
                        }
                    }

                    log.info(MessageFormat.format("AbstractTableManager delIndex:{0}", delIndex.toString()));
                    // Every marked name is dropped through its alias, including shorter unmarked
                    // duplicates added during the pairing.
                    dropIndex(table, delIndex);

                    try {
                        log.info(MessageFormat.format("AbstractTableManager duplicate removal after retainIndexInfoList:{0}", JSONUtils.toString(retainIndexInfoList)));
                    } catch (IOException e) {
                        DisCardUtil.discard();
                    }

                    // Only retained copies whose original was dropped are recreated, now with
                    // their remaining columns, so (b, c) above comes back as (c) unless a longer
                    // index clashed with it.
                    for (IndexInfo indexInfo : retainIndexInfoList) {
                        if (delIndex.contains(indexInfo.getIndexName())) {
                            CreateIndexSqlInfo createIndexSqlInfo = imeta.createIndexSql(table, indexInfo);

                            String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createIndexSqlInfo.getCreateIndexSql()));

                            // 执行添加索引语句
                            xdbe.execute(sql);
                        }
                    }
                }
            }
            // From here on, coverage is checked against the adjusted indexes and not the source's.
            indexInfoList = retainIndexInfoList;
        }

        List<String[]> notExistsIndexs = getNotExistsIndexFieldCombinations(retainFields, indexInfoList);
        for (String[] fields : notExistsIndexs) {
            // The XDB_IDX_ prefix is the one dropIndexShardFieldCombinations looks for when a
            // prototype is copied back into an original.
            String indexName = "XDB_IDX_" + IDUtil.stringId();
            createTableIndex(xdbe, table, indexName, fields);
        }
    }


    private void createTableIndex(XDBExternal xdbe, String table, String indexName, String[] fields) {
        log.info(MessageFormat.format("AbstractTableManager createTableIndex table:{0}, indexName:{1}, fields:{2}", table, indexName, Arrays.toString(fields)));

        // The name actually used comes from AliasManager for this table; dropIndex applies the
        // same alias lookup.
        String shardingIndexName = AliasManager.get().getIndexAliasName(table, indexName);
        StringBuilder createTableIndex = new StringBuilder(256);
        // Builds CREATE INDEX alias ON table(f1,f2,...) with the fields in the order given.
        createTableIndex.append("CREATE INDEX ").append(shardingIndexName).append(" ON ").append(table).append('(');
        int i = 0;
        for (String field : fields) {
            if (i > 0) {
                createTableIndex.append(',');
            }
            createTableIndex.append(field);
            i++;
        }
        createTableIndex.append(')');

        String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createTableIndex.toString()));

        // 执行添加索引语句
        xdbe.execute(sql);
    }

    private void dropIndexShardFieldCombinations(String table) {
        // 删除临时索引
        Imeta meta = MetaFactory.getMeta();
        // 查询表是否有索引
        List<IndexInfo> indexInfoList = meta.queryIndexInfos(table);

        for (IndexInfo indexInfo : indexInfoList) {
            // The prefix is matched after upper-casing, so the check holds whatever case the
            // database reports names in; all other indexes are kept.
            if (indexInfo.getIndexName().toUpperCase().startsWith("XDB_IDX_")) {
                meta.dropIndex(table, indexInfo.getIndexName());
            }
        }
    }

    private void dropIndex(String table, Set<String> indexs) {
        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
        // Oracle gets the table name upper-cased before the alias lookup and the drop.
        if (dbType == DBType.oracle) {
            table = table.toUpperCase();
        }

        for (String index : indexs) {
            String indexName = AliasManager.get().getIndexAliasName(table, index);
            MetaFactory.getMeta().dropIndex(table, indexName);
        }
    }

    private List<String[]> getNotExistsIndexFieldCombinations(String[] shardingFields, List<IndexInfo> retainIndexInfoList) {
        // 获取尚未被已有索引覆盖的分表字段后缀组合
        List<String[]> indexCombinas = new ArrayList<>(shardingFields.length);

        // A suffix starting at i is covered when some index's leading columns equal fields i to
        // n-1, ignoring case; extra trailing columns do not matter. Example: fields a, b, c and
        // index (b, c) cover the suffix from 1 but not (a, b, c) or (c), so both of those are
        // returned.
        int n = shardingFields.length;
        for (int i = 0; i < n; i++) {
            boolean isContain = false;
            for (IndexInfo indexInfo: retainIndexInfoList) {
                List<IndexColumnString> columnStringList = indexInfo.getColumnNameList();
                int l = columnStringList.size();
                int j = 0;
                while (j < l) {
                    String sub = columnStringList.get(j).getColumn();
                    if (!sub.equalsIgnoreCase(shardingFields[i + j])) {
                        break;
                    }
                    if ((i+j) == n - 1) {
                        isContain = true;
                        break;
                    }
                    j++;
                }
                if (isContain) {break;}
            }

            // The uncovered suffix itself, fields i to n-1, becomes one combination to index.
            if (!isContain) {
                String[] index = new String[shardingFields.length - i];
                System.arraycopy(shardingFields, i, index, 0, shardingFields.length - i);
                indexCombinas.add(index);
            }

            // 超过3个字段时只处理完整的字段组合
            if (n > 3) {
                // After the first pass, so with more than three fields only the full field list is
                // considered.
                return indexCombinas;
            }
        }

        return indexCombinas;
    }
}
