/*
 * Copies rows from a table's sharding sub-tables back into one original table, and saves progress
 * in DataMovingProgress so an interrupted run can resume. doMoving claims the progress record and
 * checks that the snapshot table, the prototype table and every sub-table have the same column
 * names. It then backs up and recreates the original table when needed and walks the sub-tables in
 * sharding-index order. For each sub-table, unshardingMovingDataInsert pages through primary keys
 * and runs one insert-select per key sub-range, storing the last copied key after each one.
 */
package kd.bos.xdb.service.action.parallel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.cache.XDBManagerCache;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.action.MovingActionAbst;
import kd.bos.xdb.service.progress.DataMovingProgress;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.Imeta;
import kd.bos.xdb.tablemanager.meta.MetaFactory;

public class DisableDataMoveCallable extends MovingActionAbst {

    private static final Log log = LogFactory.getLog(DisableDataMoveCallable.class);

    private ShardProgressEntity progressEntity;
    private List<ShardingConfig> shardingConfigs;
    /**
     * Progress record shared with the caller; each store() persists the moving table, resume key,
     * descriptions and last SQL, and a later run reads the table and key back to resume.
     */
    private DataMovingProgress mp;
    private DBRoute route;
    /**
     * Maps an original table name to its sub-table names; doMoving sorts the list it takes from
     * here in place, so the caller's list is reordered too.
     */
    private Map<String, List<String>> oriName2ShardTableMap;
    private TableManager tm = XDBConfig.getTableManager();
    private ORM orm = ORM.create();
    private DBType dbType;
    private Imeta meta;
    /**
     * Comma-separated column names of the snapshot table, used as both the insert column list and
     * the select list so the positions line up.
     */
    private String columnFields;

    public DisableDataMoveCallable(ShardTaskEntity taskEntity,
        ShardProgressEntity progressEntity,
        DataMovingProgress mp,
        List<ShardingConfig> shardingConfigs,
        Map<String, List<String>> oriName2ShardTableMap,
        DBRoute route) {
        super(taskEntity);
        this.progressEntity = progressEntity;
        this.shardingConfigs = shardingConfigs;
        this.oriName2ShardTableMap = oriName2ShardTableMap;
        this.mp = mp;
        this.route = route;
        // The database type comes from the current context's connection holder at construction
        // time; later it chooses between REPLACE and delete-then-INSERT.
        dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
        meta = MetaFactory.getMeta();
        columnFields = getColumns(TableName.of(progressEntity.getShardTable()).getOriginalsnapTable());
    }

    /**
     * Returns false on every normal path; a failure surfaces only as the wrapped exception from
     * the catch block, whose message is the full stack trace.
     */
    public Boolean doMoving() throws Exception {
        if(log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog())
            log.info(MessageFormat.format("ShardTaskMovingHandler DisableDataMoveCallable begin,entitynumber:{0}, taskId:{1}, progressId:{2}",
                taskEntity.getEntitynumber(),taskEntity.getId(),progressEntity.getId()));
        try {
            // If marking the progress record as executing changes no rows, the method returns
            // before touching any table.
            int c = ShardProgressRepository.get().updateExecuting(progressEntity.getId());
            if(c <= 0) {
                if(log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog())
                    log.info(MessageFormat.format("ShardTaskMovingHandler DisableDataMoveCallable updateExecuting error,entitynumber:{0}, taskId:{1}, progressId:{2}",
                        taskEntity.getEntitynumber(),taskEntity.getId(),progressEntity.getId()));
                return false;
            }
            String tableName = progressEntity.getShardTable();
            List<String> shardingTables = oriName2ShardTableMap.get(tableName);
            //分片子表排序
            shardingTables.sort((key1,key2)-> {
                long shardingIndex1 = TableName.of(key1).getShardingIndex();
                long shardingIndex2 = TableName.of(key2).getShardingIndex();
                return (int) (shardingIndex1 - shardingIndex2);
            });

            //检查分片子表列是否与源表一致
            String originalTable = TableName.of(tableName).getOriginalsnapTable();
            List<Column> originalColumnList = meta.queryColumns(originalTable);
            // The column check runs only when sub-tables exist, and it compares lower-cased names
            // only, so column types and order are not checked.
            if (shardingTables.size() > 0){
                String prototypeTable = TableName.of(tableName).getPrototypeTable();
                List<Column> prototypeColumnList = meta.queryColumns(prototypeTable);
                if (!isColumnMatch(originalColumnList,prototypeColumnList)){
                    String error = MessageFormat.format("ShardTaskMovingHandler DisableDataMoveCallable error, entitynumber:{0}, originalTable:{1}, shardingTable:{2}, column don't match.",taskEntity.getEntitynumber(),originalTable,prototypeTable);
                    throw ExceptionUtil.wrap(error);
                }
                for (String shardingTable: shardingTables) {
                    List<Column> shardingColumnList = meta.queryColumns(shardingTable);
                    if (!isColumnMatch(originalColumnList,shardingColumnList)){
                        String error = MessageFormat.format("ShardTaskMovingHandler DisableDataMoveCallable error, entitynumber:{0}, originalTable:{1}, shardingTable:{2}, column don't match.",taskEntity.getEntitynumber(),originalTable,shardingTable);
                        throw ExceptionUtil.wrap(error);
                    }
                }
            }
            //备份表
            if (DB.exitsTableForManager(route,tableName) && !mp.isOriginTableCreated()) {
                if (DB.exitsTable(route, tableName + "$bak")) {
                    ActionUtil.dropTable(route, tableName + "$bak");
                }
                ActionUtil.backupTable(route, tableName);
                mp.setProgressDesc_1(BosRes.get("bos-xdb-manager","DisableDataMoveCallable_1","备份") + tableName);
                mp.store();
            }

            //创建源表
            if (!tm.existTable(tableName)) {
                // The second argument tells the table manager whether the snapshot table exists.
                tm.createOriginalTable(tableName, tm.existTable(TableName.of(tableName).getOriginalsnapTable()));
                mp.setOriginTableCreated(true);
            }

            //从哪个分片表开始数据迁移
            long innerMvShardIndex = -1L;
            Object lastPk = null;
            // A run is fresh when neither a moving table nor a resume key was saved; otherwise the
            // saved sub-table's index and key become the starting point.
            if(mp.getMovingTable() == null && mp.getToPk() == null) {
                mp.setProgressDesc_1(BosRes.get("bos-xdb-manager","DisableDataMoveCallable_3","迁移表数据{0}, 分片数={1} ",new Object[] {tableName,shardingTables.size()}));
            } else {
                String movingShardTable = mp.getMovingTable();
                if(null != movingShardTable)
                    innerMvShardIndex = TableName.of(movingShardTable).getShardingIndex();
                lastPk = mp.getToPk();
                mp.setProgressDesc_1(BosRes.get("bos-xdb-manager","DisableDataMoveCallable_2","继续迁移表数据{0}, 分片数={1}, shardingTable:{2},fromPK={3}",new Object[] {tableName,shardingTables.size(),movingShardTable,lastPk}));
            }
            mp.store();

            // With no sub-tables, the progress is marked successful once the original table
            // exists, and no data is copied.
            if(shardingTables.size() == 0) {
                ShardProgressRepository.get().updateProgressSuccess(progressEntity.getId());
                if(log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog())
                    log.info(MessageFormat.format("ShardTaskMovingHandler DisableDataMoveCallable shardTables 0,entitynumber:{0}, taskId:{1}, progressId:{2}",
                        taskEntity.getEntitynumber(),taskEntity.getId(),progressEntity.getId()));
                return false;
            }

            //查找对应的分片表配置
            ShardingConfig shardingConfig = null;
            // Takes the first config whose table's original name equals tableName exactly,
            // case-sensitively; if none matches, nothing is copied but the progress is still
            // marked successful below.
            Iterator<ShardingConfig> iterator = shardingConfigs.iterator();
            while (iterator.hasNext()) {
                ShardingConfig sc = iterator.next();
                String originalName = TableName.of(sc.getTable()).getOriginalName();
                if(originalName.equals(tableName)) {
                    shardingConfig = sc;
                    break;
                }
            }
            if(shardingConfig != null) {
                // The key column is fixed to FID or FEntryId for the two special config kinds, and
                // otherwise comes from the ORM entity's primary key alias; it drives paging, range
                // filters and deletes.
                final String pkField;
                if(ShardConfigEntity.isTcTableShardingDBConfig(shardingConfig)) {
                    pkField = "FID";
                } else if(ShardConfigEntity.isWbTableShardingDBConfig(shardingConfig)) {
                    pkField = "FEntryId";
                } else {
                    pkField = orm.getDataEntityType(shardingConfig.getName()).getPrimaryKey().getAlias();
                }
                for(String shardingTable : shardingTables) {
                    long shardingIndex = TableName.of(shardingTable).getShardingIndex();
                    // Example: the saved moving table has index 3 and toPk 5000. Sub-tables 0 to 2
                    // are skipped, sub-table 3 continues from key 5000, and 4 onward start from
                    // the beginning because lastPk is reset to null after each sub-table.
                    if(shardingIndex >= innerMvShardIndex) {
                        mp.setProgressDesc_2(BosRes.get("bos-xdb-manager","DisableDataMoveCallable_4","迁移分片表数据{0}",new Object[] {shardingTable}));
                        mp.setMovingTable(shardingTable);
                        mp.store();
                        this.unshardingMovingDataInsert(tableName, shardingTable,pkField,lastPk);
                        lastPk = null;
                        mp.setToPk(lastPk);
                        mp.setProgressDesc_1(BosRes.get("bos-xdb-manager","DisableDataMoveCallable_5","数据迁移,tableName:{0},shardingTable:{1},数据迁移完成",new Object[] {tableName,shardingTable}));
                        mp.setExecSql(null);
                        mp.store();
                    }
                }
            }
            ShardProgressRepository.get().updateProgressSuccess(progressEntity.getId());
        } catch (Throwable e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String stackTrace = sw.toString();
            String error = MessageFormat.format("ShardTaskMovingHandler DisableDataMoveCallable error, entitynumber:{0}, taskId:{1}, errorinfo:{2}",taskEntity.getEntitynumber(),taskEntity.getId(),stackTrace);
            log.error(error,e);
            throw ExceptionUtil.wrap(stackTrace);
        }
        if(log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog())
            log.info(MessageFormat.format("ShardTaskMovingHandler DisableDataMoveCallable end,entitynumber:{0}, taskId:{1}, progressId:{2}",
                taskEntity.getEntitynumber(),taskEntity.getId(),progressEntity.getId()));
        return false;
    }


    /**
     * Copies one sub-table into tableName page by page, starting from formPK (null starts from the
     * beginning), and writes progress after every sub-range so a restart can continue near the
     * last copied key.
     */
    private void unshardingMovingDataInsert(String tableName, String shardingTable, String pkField, Object formPK) {
        for (;;) {
            XDBManagerCache cache = XDBManagerCache.get();
            long ts = System.currentTimeMillis();
            MovingRange range = queryPageRangePK(shardingTable, pkField, formPK, route);
            long ms = System.currentTimeMillis() - ts;

            // Per-task counters in XDBManagerCache record the number of page queries and their
            // total milliseconds, keyed by task id, lower-cased table name and progress type.
            String cacheQueryKey = "xdb-move-task#" + taskEntity.getId() + "#" + tableName.toLowerCase()+"#"+getProgressType()+"#query";
            cache.inc(cacheQueryKey, 1L);

            String cacheQueryMsKey = "xdb-move-task#" + taskEntity.getId() + "#" + tableName.toLowerCase()+"#"+getProgressType()+"#query#ms";
            cache.inc(cacheQueryMsKey, (int)ms);

            // An empty page ends the copy before any write.
            if(range.size == 0)
                break;

            // The page's keys are split by INSERT_PAGE_SIZE into smaller key ranges, and each
            // range is written with its own statement.
            List<MovingRange> insertMovingRanges = splitRange(range.pks,INSERT_PAGE_SIZE);
            StringBuilder sql = new StringBuilder();
            for(MovingRange subRange : insertMovingRanges) {
                if (DBType.mysql != dbType) {
                    // On databases other than MySQL, when the sub-range's first key already exists
                    // in tableName, the target rows whose keys fall in that sub-table range are
                    // listed and deleted so the plain INSERT below does not meet rows already
                    // copied. Only the first key is checked.
                    if (this.existsPK(route, tableName, pkField, subRange.fromPK)) {
                        //非mysql库：源表中已有该段数据时，先删除再重新插入
                        sql.setLength(0);
                        sql.append("select ").append(pkField).append(" from ").append(tableName).append(" where ").append(pkField);
                        sql.append(" in (");
                        sql.append("select ").append(pkField).append(" from ").append(shardingTable).append(" where ").append(pkField).append(" >= ?");
                        sql.append(" and ").append(pkField).append(" <= ?");
                        sql.append(")");
                        List<Object> existsList = DB.query(route, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[]{subRange.fromPK, subRange.toPK},(rs)->{
                            List<Object> dataList = new ArrayList<>(10);
                            while(rs.next()){
                                dataList.add(rs.getObject(1));
                            }
                            return dataList;
                        });

                        sql.setLength(0);
                        sql.append("delete from ").append(tableName).append(" where ").append(pkField);
                        sql.append(" in (");
                        sql.append("select ").append(pkField).append(" from ").append(shardingTable).append(" where ").append(pkField).append(" >= ?");
                        sql.append(" and ").append(pkField).append(" <= ?");
                        sql.append(")");
                        DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[]{subRange.fromPK, subRange.toPK});

                        // Example: a sub-range of 200 keys with all 200 already present subtracts
                        // 200 from the moved counters, which offsets the 200 added back after the
                        // insert. If only 150 were present, nothing is subtracted.
                        if(existsList.size() == subRange.size){
                            //只有被完全删除的情况，才扣减已迁移记录数
                            this.mp.getParentSp().decMovedRecord(subRange.size);
                            this.mp.getParentSp().decrProgressMovingRecord(tableName,subRange.size);
                        }
                        mp.setProgressDesc_2(BosRes.get("bos-xdb-manager","DisableDataMoveCallable_6","数据迁移异常恢复清除异常数据,tableName:{0},shardingTable:{1},fromPK={2},toPK={3},size={4}",new Object[] {tableName,shardingTable,subRange.fromPK, subRange.toPK, subRange.size}));
                        mp.setExecSql(sql.toString());
                        mp.store();
                    }

                }

                sql.setLength(0);
                // MySQL REPLACE overwrites rows with matching keys, which is why MySQL skips the
                // delete step above.
                if (DBType.mysql == dbType) {
                    sql.append("replace ");
                } else {
                    sql.append("insert ");
                }
                sql.append(" into ").append(tableName);
                sql.append(" (").append(columnFields).append(") ");
                // Copies the rows whose key lies between the sub-range bounds, both ends included.
                sql.append(" select ").append(columnFields).append(" from ").append(shardingTable).append(" where ").append(pkField).append(">=? and ").append(pkField).append("<=?");
                ts = System.currentTimeMillis();
                DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[]{subRange.fromPK, subRange.toPK});
                ms = System.currentTimeMillis()-ts;

                String cacheTotalKey = "xdb-move-task#" + taskEntity.getId() + "#" + tableName.toLowerCase()+"#"+getProgressType()+"#insert";
                cache.inc(cacheTotalKey, 1L);

                String cacheTotalMsKey = "xdb-move-task#" + taskEntity.getId() + "#" + tableName.toLowerCase()+"#"+getProgressType()+"#insert#ms";
                cache.inc(cacheTotalMsKey, (int)ms);

                // The counters grow by the sub-range size, not by the number of rows the statement
                // affected.
                this.mp.getParentSp().incMovedRecord(subRange.size);
                this.mp.getParentSp().incrProgressMovingRecord(tableName,subRange.size);
                mp.setProgressDesc_2(BosRes.get("bos-xdb-manager","DisableDataMoveCallable_7","数据迁移,tableName:{0},shardingTable:{1},fromPK={2},toPK={3},size={4}",new Object[] {tableName,shardingTable,subRange.fromPK, subRange.toPK, subRange.size}));
                // Saving the sub-range's last key after each insert lets a resume start after the
                // last finished sub-range.
                mp.setToPk(subRange.toPK);
                mp.setExecSql(sql.toString());
                mp.store();
            }

            // The page's last key becomes the starting key of the next page and the saved resume
            // key.
            formPK = range.toPK;
            mp.setToPk(formPK);
            mp.setExecSql(null);
            mp.setProgressDesc_2(BosRes.get("bos-xdb-manager","DisableDataMoveCallable_8","数据迁移,tableName:{0},shardingTable:{1},fromPK={2}前数据迁移完成,继续下一段迁移",new Object[] {tableName,shardingTable,formPK}));
            mp.store();

            // A page shorter than PAGE_SIZE is the last one. A full page loops again, and if no
            // rows remain, the next query returns an empty page and stops the loop.
            if(range.size != PAGE_SIZE)
                break;
        }

    }

    /**
     * Joins the table's column names with commas and no spaces; an empty column list gives an
     * empty string.
     */
    private String getColumns(String table){
        List<Column> columnList = meta.queryColumns(table);
        StringBuilder columnStr = new StringBuilder();
        int n = columnList.size();
        for (int i = 0; i < n; i++) {
            columnStr.append(columnList.get(i).getColumnName());
            if (i != n-1){
                columnStr.append(',');
            }
        }
        return columnStr.toString();
    }

    /**
     * True only when both lists hold the same set of lower-cased names, ignoring duplicates and
     * order. Example: A,b against a,c fails the first check because b is missing.
     */
    private boolean isColumnMatch(List<Column> columnList,List<Column> toCompareColumnList){
        Set<String> fromColumnNames = columnList.stream().map(Column::getColumnName)
                .map(String::toLowerCase).collect(Collectors.toSet());
        Set<String> toColumnNames = toCompareColumnList.stream().map(Column::getColumnName)
                .map(String::toLowerCase).collect(Collectors.toSet());
        //columnList存在的字段，在toCompareColumnList不存在则false
        fromColumnNames.removeAll(toColumnNames);
        if (!fromColumnNames.isEmpty()){
            return false;
        }
        // New sets are built here because removeAll above has already changed fromColumnNames.
        Set<String> fromColumnNames2 = columnList.stream().map(Column::getColumnName)
                .map(String::toLowerCase).collect(Collectors.toSet());
        Set<String> toColumnNames2 = toCompareColumnList.stream().map(Column::getColumnName)
                .map(String::toLowerCase).collect(Collectors.toSet());
        //示例1表有：a b;示例2表有：a b c，和示例一的c列不match
        toColumnNames2.removeAll(fromColumnNames2);
        if (!toColumnNames2.isEmpty()){
            return false;
        }
        return true;
    }

}
