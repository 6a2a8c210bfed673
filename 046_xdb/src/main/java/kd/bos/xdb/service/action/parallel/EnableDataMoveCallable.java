/*
 * Copies one shard's rows from the original tables into their sharding tables, using a moving
 * table of FID keys for that shard index as the driver. doMoving pages through that moving table
 * and may rebuild the PK index rows for each page. For each insert-sized sub-range it copies the
 * main rows, then calls doMovingExpand, which walks the child configurations parent-first, fills
 * each child's moving table with the matching child keys and copies those rows through
 * movingExpandInsert. All steps share the DataMovingProgress object, which keeps the last finished
 * key so a later run can resume from it. A re-run range first has its already-copied rows deleted,
 * and pause checks between pages and sub-ranges stop the work early.
 */
package kd.bos.xdb.service.action.parallel;

import com.google.common.collect.Multimap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.cache.XDBManagerCache;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.action.MovingActionAbst;
import kd.bos.xdb.service.progress.DataMovingProgress;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;

/**
 * One instance serves one progress entry of one task; all fields are set at construction and then
 * read by every method below.
 */
@SuppressWarnings("unchecked")
public class EnableDataMoveCallable extends MovingActionAbst {
    private static final Log log = LogFactory.getLog(EnableDataMoveCallable.class);
    /**
     * Progress row whose id is moved to executing, suspended or successful, and whose shard index
     * selects the moving and sharding table names.
     */
    private ShardProgressEntity progressEntity;
    /**
     * Element 0 is taken as the main configuration; doMovingExpand groups all of the list and
     * iterates the groups.
     */
    private List<ShardingConfig> shardingConfigs;
    /**
     * Shared progress record: toPk is the resume point, the description and SQL fields show the
     * current step, and store persists them; its parent supplies the delete semaphore and the
     * moved-record counters.
     */
    private DataMovingProgress mp;
    private DBRoute route;
    private ShardingConfig mainShardingConfig;
    /**
     * Used to test for and create sharding tables, and to test whether a child moving table
     * already exists.
     */
    private final TableManager tm = XDBConfig.getTableManager();
    /**
     * Polled before every page and every sub-range to detect a pause of the main table's task.
     */
    private final ShardTaskRuntime shardTaskRuntime = ShardTaskRuntime.get();
    /**
     * Resolves the primary key alias of child configurations that are neither tc nor wb table
     * configs.
     */
    private final ORM orm = ORM.create();

    public EnableDataMoveCallable(
            ShardTaskEntity taskEntity,
            ShardProgressEntity progressEntity,
            DataMovingProgress mp,
            List<ShardingConfig> shardingConfigs,
            DBRoute route) {
        super(taskEntity);
        this.progressEntity = progressEntity;
        this.shardingConfigs = shardingConfigs;
        this.mp = mp;
        this.route = route;
        // The list must be non-empty; an empty list makes get(0) throw here.
        this.mainShardingConfig = shardingConfigs.get(0);
    }

    /**
     * Returns true only when a pause is detected. It returns false when updateExecuting changes no
     * row, when the thread is interrupted, or after all pages finish. Any Throwable is logged with
     * its stack trace and rethrown wrapped.
     */
    public Boolean doMoving() throws Exception {
        if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
            log.info(MessageFormat.format("ShardTaskMovingHandler EnableDataMoveCallable begin,"
                    + "entitynumber:{0}, taskId:{1}, progressId:{2}",
                    taskEntity.getEntitynumber(), taskEntity.getId(), progressEntity.getId()));
        }
        XDBManagerCache cache = XDBManagerCache.get();
        try {
            // A count of zero means the progress row was not switched to executing, so the method
            // returns before touching any table.
            int c = ShardProgressRepository.get().updateExecuting(progressEntity.getId());
            if (c <= 0) {
                if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
                    log.info("ShardTaskMovingHandler EnableDataMoveCallable updateExecuting error,"
                            + "entitynumber:" + taskEntity.getEntitynumber()
                            + ",taskId:" + taskEntity.getId() + ",progressId:" + progressEntity.getId());
                }
                return false;
            }
            String mainTable = mainShardingConfig.getTable();
            TableName mainTN = TableName.of(mainTable);
            boolean useIndexPK = mainShardingConfig.isIndexPK();
            IDataEntityType mainDT = ORM.create().getDataEntityType(mainShardingConfig.getName());
            // Lower-cased key alias used as the key column of the main sharding table and as the
            // join column for index tables.
            String pkField = mainDT.getPrimaryKey().getAlias().toLowerCase();

            long shardingIndex = progressEntity.getShardIndex();
            String movingTable = mainTN.getMovingTable(shardingIndex);
            mp.setMovingTable(movingTable);

            // A stored toPk means an earlier run stopped part-way, so paging restarts from that
            // key instead of from the start.
            Object lastPk = null;
            if (mp.getToPk() != null) {
                lastPk = mp.getToPk();
                mp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "DataMoveCallableMove_1",
                        "继续迁移分片,index:{0},表头pks:{1},lastPk:{2}",
                        new Object[]{
                                shardingIndex,
                                progressEntity.getShardTotalRecord(),
                                lastPk}));
            } else {
                mp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "DataMoveCallableMove_2",
                        "开始迁移分片,index:{0},表头pks:{1}",
                        new Object[]{
                                shardingIndex,
                                progressEntity.getShardTotalRecord()}));
            }
            // Persists the start or resume description before any table is created or written.
            mp.store();
            String mainShardingTable = mainTN.getShardingTable(shardingIndex);

            //创建分表
            for (ShardingConfig sc : shardingConfigs) {
                TableName entryTN = TableName.of(sc.getTable());
                String shardingTable = entryTN.getShardingTable(shardingIndex);
                if (!tm.existTable(shardingTable)) {
                    tm.createShardingTable(shardingTable, shardingIndex);
                }
            }
            MovingRange range;
            Object formPK = lastPk;
            // Each pass handles one page of keys from the moving table, starting from formPK,
            // which is null on a fresh start.
            while (true) {
                // Interruption returns without marking the progress suspended; the toPk stored
                // after the last finished sub-range is still the resume point.
                if (Thread.currentThread().isInterrupted()) {
                    if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
                        log.info(MessageFormat.format("ShardTaskMovingHandler "
                                        + "EnableDataMoveCallable interrupted,"
                                        + "entitynumber:{0}, taskId:{1}, progressId:{2}",
                                taskEntity.getEntitynumber(), taskEntity.getId(), progressEntity.getId()));
                    }
                    return false;
                }

                // A pause marks the progress suspended, publishes an operation log and returns
                // true, leaving toPk at the last finished sub-range.
                if (shardTaskRuntime.isTaskPaused(mainTable)) {
                    ShardProgressRepository.get().setProgressSuspended(progressEntity.getId());
                    ShardLogPublish.get().publishOperationLog(taskEntity.getId(), entitynumber,
                            BosRes.get("bos-xdb-manager", "DataMoveCallableMove_3",
                                    "任务暂停,index:{0}",
                                    new Object[]{shardingIndex}), getProgressType());
                    if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
                        log.info(MessageFormat.format("ShardTaskMovingHandler EnableDataMoveCallable paused,"
                                        + "entitynumber:{0}, taskId:{1}, progressId:{2}",
                                taskEntity.getEntitynumber(), taskEntity.getId(), progressEntity.getId()));
                    }
                    return true;
                }

                long ts = System.currentTimeMillis();
                // Fetches the next page of FID keys; the range carries its key list, first key,
                // last key and size.
                range = queryPageRangePK(movingTable, "fid", formPK, route);
                long ms = System.currentTimeMillis() - ts;
                // Timing statistics go into the shared cache under keys built from task id and
                // progress type; the #ms key receives the elapsed milliseconds cast to int.
                String cacheQuerypkKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType() + "#querypkmvbill";
                cache.inc(cacheQuerypkKey, 2L);
                String cacheTotalMsKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType() + "#querypkmvbill#ms";
                cache.inc(cacheTotalMsKey, (int) ms);
                // An empty page ends the loop, which happens when the previous page was exactly
                // PAGE_SIZE and no keys remain.
                if (range.size == 0) {
                    break;
                }

                StringBuilder sql = new StringBuilder();
                // With index PKs, the PK table gets one row per main key of this page, tagged with
                // the shard index.
                if (useIndexPK) {
                    String pkTable = mainTN.getPKTable();
                    // Only the page's first key is probed; if it is present, this shard's index
                    // rows between fromPK and toPK are deleted so the insert below does not
                    // duplicate them.
                    if (existsPK(route, pkTable, "fpk", range.fromPK)) {
                        //存在，先删除旧的pk,再插入
                        sql.setLength(0);
                        sql.append("delete from ").append(pkTable).append(" where findex=? and fpk>=? and fpk<=?");
                        // The semaphore comes from the shared parent, so these deletes are limited
                        // across every callable using that parent; release sits in finally so a
                        // failed delete does not keep a permit.
                        Semaphore sp = mp.getParentSp().getDeletePKSemaphore();
                        sp.acquire();
                        try {
                            DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true),
                                    new Object[]{shardingIndex, range.fromPK, range.toPK});
                        } finally {
                            sp.release();
                        }
                    }
                    sql.setLength(0);

                    IndexDefine[] defs = mainShardingConfig.getOptions().getIndexDefines();
                    // Without index defines, only the key and the shard index literal are copied
                    // from the moving table.
                    if (defs == null || defs.length == 0) {
                        sql.append("insert into ").append(pkTable).append("(fpk,findex) select FID,")
                                .append(shardingIndex)
                                .append(" from ").append(movingTable).append(" where FID >=? and FID<=? ");
                    } else {
                        // Each distinct index table gets one alias, starting at 66 ('B') because A
                        // is the moving table. For example, defines on T1, T2, T1 give T1→B and
                        // T2→C, so only two joins are emitted.
                        Map<String, Character> joinTableAliasMap = new HashMap<>();
                        for (IndexDefine def : defs) {
                            Character alias = joinTableAliasMap.get(def.getTable());
                            if (alias == null) {
                                alias = (char) (66 + joinTableAliasMap.size());
                                joinTableAliasMap.put(def.getTable(), alias);
                            }
                        }

                        // Column list and select list both iterate defs in the same order, so each
                        // extra column lines up with its joined field.
                        sql.append("insert into ").append(pkTable).append("(fpk,findex");
                        for (IndexDefine def : defs) {
                            sql.append(',').append(def.getField());
                        }
                        sql.append(") select A.FID,").append(shardingIndex);
                        for (IndexDefine def : defs) {
                            sql.append(',').append(joinTableAliasMap.get(def.getTable())).append('.').append(def.getField());
                        }
                        sql.append(" from ").append(movingTable).append(" A");
                        // Every index table is joined on the main key alias equal to A.FID, so
                        // each must carry a column of that name.
                        for (Map.Entry<String, Character> join : joinTableAliasMap.entrySet()) {
                            sql.append(" inner join ").append(join.getKey()).append(' ').append(join.getValue())
                                    .append(" on A.FID=").append(join.getValue())
                                    .append('.').append(pkField);
                        }
                        sql.append(" where A.FID >=? and A.FID<=? ");
                    }
                    // Only the range bounds are bound parameters; the shard index is written into
                    // the SQL text as a literal.
                    DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true),
                            new Object[]{range.fromPK, range.toPK});
                }
                // The page is cut into INSERT_PAGE_SIZE sub-ranges. Each sub-range is copied,
                // expanded to its children and recorded as toPk before the next one starts.
                List<MovingRange> insertMovingRanges = splitRange(range.pks, INSERT_PAGE_SIZE);
                for (MovingRange subRange : insertMovingRanges) {
                    // Checking again per sub-range lets a pause take effect in the middle of a
                    // page.
                    if (shardTaskRuntime.isTaskPaused(mainTable)) {
                        ShardProgressRepository.get().setProgressSuspended(progressEntity.getId());
                        ShardLogPublish.get().publishOperationLog(taskEntity.getId(), entitynumber,
                                BosRes.get("bos-xdb-manager", "DataMoveCallableMove_3",
                                        "任务暂停,index:{0}",
                                        new Object[]{shardingIndex}), getProgressType());
                        if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
                            log.info(MessageFormat.format("ShardTaskMovingHandler EnableDataMoveCallable paused,"
                                            + "entitynumber:{0}, taskId:{1}, progressId:{2}",
                                    taskEntity.getEntitynumber(), taskEntity.getId(), progressEntity.getId()));
                        }
                        return true;
                    }
                    //判断分表是否存在主键
                    if (existsPK(route, mainShardingTable, pkField, subRange.fromPK)) {
                        sql.setLength(0);
                        sql.append("select ").append(pkField).append(" from ").append(mainShardingTable)
                                .append(" where ").append(pkField).append(" >=? and ")
                                .append(pkField).append(" <=?");
                        List<Object> existsList = DB.query(route,
                                ActionUtil.wrapSQL(sql.toString(), true, true),
                                new Object[]{subRange.fromPK, subRange.toPK},
                                rs -> {
                                    List<Object> dataList = new ArrayList<>(10);
                                    while (rs.next()) {
                                        dataList.add(rs.getObject(1));
                                    }
                                    return dataList;
                                });
                        sql.setLength(0);
                        sql.append("delete from ").append(mainShardingTable).append(" where ").append(pkField)
                                .append(" >= ? and ").append(pkField).append("<=?");
                        DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true),
                                new Object[]{subRange.fromPK, subRange.toPK});
                        // Counters are reduced only when every key of the sub-range was found. For
                        // example, size 500 with 500 found subtracts 500, which the increment
                        // after the insert adds back; a partial overlap leaves the counters
                        // unchanged.
                        if (existsList.size() == subRange.size) {
                            mp.getParentSp().decMovedRecord(subRange.size);
                            mp.getParentSp().decrProgressMovingRecord(mainShardingTable, subRange.size);
                        }
                        mp.setProgressDesc_2(BosRes.get("bos-xdb-manager", "DataMoveCallableMove_4",
                                "表头数据迁移异常恢复清除异常数据,"
                                        + "index:{0},fromPK={1},toPK={2},size={3}",
                                new Object[]{shardingIndex, subRange.fromPK, subRange.toPK, subRange.size}));
                        mp.setExecSql(sql.toString());
                        mp.store();
                    }
                    sql.setLength(0);
                    // B.* into the sharding table requires the sharding table's columns to match
                    // the original table's columns in the same order.
                    sql.append("insert into ").append(mainShardingTable)
                            .append(" select B.* from ").append(movingTable).append(" A inner join ")
                            .append(mainTN.getOriginalName()).append(" B on B.").append(pkField)
                            .append("=A.FID where A.FID>=? and A.FID<=?");
                    long billts = System.currentTimeMillis();
                    DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true),
                            new Object[]{subRange.fromPK, subRange.toPK});
                    long billms = System.currentTimeMillis() - billts;
                    String cacheBillKey = "xdb-move-task#" + taskEntity.getId() + "#multimove#insertbill";
                    cache.inc(cacheBillKey, 2L);
                    String cacheBillMsKey = "xdb-move-task#" + taskEntity.getId() + "#multimove#insertbill#ms";
                    cache.inc(cacheBillMsKey, (int) billms);
                    mp.getParentSp().incMovedRecord(subRange.size);
                    mp.getParentSp().incrProgressMovingRecord(mainShardingTable, subRange.size);
                    mp.setProgressDesc_2(BosRes.get("bos-xdb-manager", "DataMoveCallableMove_5",
                            "表头数据迁移,index:{0},fromPK={1},toPK={2},size={3}",
                            new Object[]{shardingIndex, subRange.fromPK, subRange.toPK, subRange.size}));
                    mp.setExecSql(sql.toString());
                    mp.store();
                    //迁移分表数据
                    doMovingExpand(shardingIndex, movingTable, subRange, mp);
                    mp.setToPk(subRange.toPK);
                    mp.store(false);
                }
                // The next page is queried from the last key of this page.
                formPK = range.toPK;

                mp.setToPk(formPK);
                mp.setExecSql(null);
                mp.setProgressDesc_2(BosRes.get("bos-xdb-manager", "DataMoveCallableMove_6",
                        "表头数据迁移,index:{0},fromPK={1}前数据迁移完成,继续下一段迁移",
                        new Object[]{shardingIndex, formPK}));
                mp.store();
                // A page shorter than PAGE_SIZE is the last one; a full page loops again and may
                // then meet an empty page.
                if (range.size != PAGE_SIZE) {
                    break;
                }
            }

            // Clearing toPk leaves no resume point once every page is done.
            formPK = null;
            mp.setToPk(formPK);
            mp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "DataMoveCallableMove_7",
                    "index:{0},表头pks:{1},数据迁移完成",
                    new Object[]{
                            shardingIndex,
                            progressEntity.getShardTotalRecord()}));
            mp.setExecSql(null);
            mp.store();

            // Success is recorded only after the final progress state has been stored.
            ShardProgressRepository.get().updateProgressSuccess(progressEntity.getId());
        } catch (Throwable e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String stackTrace = sw.toString();
            String error = MessageFormat.format("ShardTaskMovingHandler EnableDataMoveCallable error, "
                            + "entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                    taskEntity.getEntitynumber(), taskEntity.getId(), stackTrace);
            log.error(error, e);
            throw ExceptionUtil.wrap(stackTrace);
        }

        if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
            log.info(MessageFormat.format("ShardTaskMovingHandler EnableDataMoveCallable end,"
                    + "entitynumber:{0}, taskId:{1}, progressId:{2}",
                    taskEntity.getEntitynumber(), taskEntity.getId(), progressEntity.getId()));
        }

        // Normal completion also returns false; only the pause paths return true.
        return false;
    }

    /**
     * Copies the child rows belonging to one main sub-range. It walks the configuration groups in
     * depth order; each non-main group key first gets its moving table refilled with the child
     * keys reached from its parent's moving table. That table is then paged, and every
     * configuration in the group is copied through movingExpandInsert.
     */
    private void doMovingExpand(
            long shardingIndex,
            String mainMovingTable,
            MovingRange range,
            DataMovingProgress mp) throws Throwable {
        final XDBManagerCache cache = XDBManagerCache.get();
        // Each key's values are the configurations whose rows are copied using that key's moving
        // table and key column.
        Multimap<ShardingConfig, ShardingConfig> multimap = getGroupConfigs(shardingConfigs);
        // Ordering by depth puts a parent before its children, so a parent's moving table is
        // already filled for this sub-range when its children read it.
        TreeSet<ShardingConfig> sortKey = getSortConfigKey(multimap);
        for (ShardingConfig key : sortKey) {
            Object[] value = multimap.get(key).toArray();
            String entryPKField;
            // The key column is FID for tc table configs and FEntryId for wb table configs;
            // otherwise it is the primary key alias of the key's data entity type.
            if (ShardConfigEntity.isTcTableShardingDBConfig(key)) {
                entryPKField = "FID";
            } else if (ShardConfigEntity.isWbTableShardingDBConfig(key)) {
                entryPKField = "FEntryId";
            } else {
                entryPKField = orm.getDataEntityType(key.getName()).getPrimaryKey().getAlias();
            }
            // The main rows are already copied by doMoving, so the main group copies only its
            // other members. Those reuse the main moving table, the same sub-range and the main
            // key column.
            if (key == mainShardingConfig) {
                for (Object sc : value) {
                    if (sc != mainShardingConfig) {
                        movingExpandInsert((ShardingConfig) sc, mainMovingTable, shardingIndex, range, entryPKField, mp);
                    }
                }
                continue;
            }
            // Any group key other than the main configuration is expected to be a
            // ChildrenTableConfig; another type would fail this cast.
            ChildrenTableConfig childrenShardingConfig = (ChildrenTableConfig) key;
            TableName entryTN = TableName.of(childrenShardingConfig.getTable());
            String childrenMovingTable = entryTN.getMovingTable(shardingIndex);
            ShardingConfig parentConfig = childrenShardingConfig.getParent();
            boolean isMain = (parentConfig instanceof MainTableConfig);
            // A child of the main table reads the main moving table directly; deeper children read
            // their parent's moving table for the same shard index.
            String parentMovingTable = isMain ? mainMovingTable
                    : TableName.of(parentConfig.getTable()).getMovingTable(shardingIndex);
            String joinField = childrenShardingConfig.getJoinField();

            // An existing child moving table is truncated so it holds only the keys of the current
            // sub-range, not those left by the previous one.
            if (!tm.existTable(childrenMovingTable)) {
                PKTempTableUtil.createPKTable(route, getPKTempTableTypeEnum(), childrenMovingTable);
            } else {
                long billts = System.currentTimeMillis();
                PKTempTableUtil.truncateTable(route, childrenMovingTable);
                long billms = System.currentTimeMillis() - billts;
                String cacheBillKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType() + "#truncatepk";
                cache.inc(cacheBillKey, 2L);
                String cacheBillMsKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType() + "#truncatepk#ms";
                cache.inc(cacheBillMsKey, (int) billms);
            }

            StringBuilder sql = new StringBuilder(128);
            //insert children table pk to tmp
            sql.setLength(0);
            // Collects the child keys whose join field matches a key in the parent moving table.
            sql.append("insert into ").append(childrenMovingTable)
                    .append(" select B.").append(entryPKField).append(" from ").append(parentMovingTable).append(" A")
                    .append(" inner join ").append(entryTN.getOriginalName()).append(" B")
                    .append(" on A.FID=B.").append(joinField);
            // The main moving table holds the whole shard, so it is bounded by the sub-range. A
            // child parent's moving table was already refilled for this sub-range, so it is read
            // in full.
            if (isMain) {
                sql.append(" where A.FID>=? and A.FID<=? ");
                long billts = System.currentTimeMillis();
                DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true),
                        new Object[]{range.fromPK, range.toPK});
                long billms = System.currentTimeMillis() - billts;
                String cacheBillKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType() + "#insertpkety";
                cache.inc(cacheBillKey, 2L);
                String cacheBillMsKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType() + "#insertpkety#ms";
                cache.inc(cacheBillMsKey, (int) billms);
            } else {
                long billts = System.currentTimeMillis();
                DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true));
                long billms = System.currentTimeMillis() - billts;
                String cacheBillKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType() + "#insertpksty";
                cache.inc(cacheBillKey, 2L);
                String cacheBillMsKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType() + "#insertpksty#ms";
                cache.inc(cacheBillMsKey, (int) billms);
            }
            Object entryFormPK = null;
            // Child keys are paged the same way as main keys, from null, with a short page ending
            // the loop.
            while (true) {
                long billts = System.currentTimeMillis();
                MovingRange entryRange = queryPageRangePK(childrenMovingTable, "fid", entryFormPK, route);
                long billms = System.currentTimeMillis() - billts;
                String cacheBillKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType() + "#querypkmvexpand";
                cache.inc(cacheBillKey, 2L);
                String cacheBillMsKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType() + "#querypkmvexpand#ms";
                cache.inc(cacheBillMsKey, (int) billms);
                if (entryRange.size == 0) {
                    break;
                }
                List<MovingRange> insertMovingRanges = splitRange(entryRange.pks, INSERT_PAGE_SIZE);
                for (MovingRange subRange : insertMovingRanges) {
                    // Every configuration in the group is copied for each child sub-range, reading
                    // the same child moving table.
                    for (Object sc : value) {
                        movingExpandInsert((ShardingConfig) sc, childrenMovingTable, shardingIndex, subRange, entryPKField, mp);
                    }
                }
                if (entryRange.size != PAGE_SIZE) {
                    break;
                }
                entryFormPK = entryRange.toPK;
                mp.setExecSql(null);
            }
        }
    }

    /**
     * Copies one key span of one configuration from its original table into its sharding table,
     * joining the original rows through the given moving table. When the duplicate check is
     * enabled it first deletes rows already copied for the span. It then stores the step in the
     * progress record.
     */
    private void movingExpandInsert(
            ShardingConfig childrenShardingConfig,
            String childrenMovingTable,
            long shardingIndex,
            MovingRange subRange,
            String entryPKField,
            DataMovingProgress mp) throws Throwable {
        StringBuilder sql = new StringBuilder(128);
        TableName entryTN = TableName.of(childrenShardingConfig.getTable());
        String childrenShardingTable = entryTN.getShardingTable(shardingIndex);

        // When the check is disabled, rows already present from an interrupted run are not removed
        // before this insert.
        if (ShardTaskConfig.isEnableCheckDuplicate()) {
            CheckDuplicate(childrenShardingConfig, childrenMovingTable, shardingIndex,
                    subRange, entryPKField, mp);
        } //end of if check

        sql.setLength(0);
        // The key column of the original table is matched to A.FID, and the span bounds limit
        // A.FID.
        sql.append("insert into ").append(childrenShardingTable)
                .append(" select B.* from ").append(childrenMovingTable).append(" A inner join ")
                .append(entryTN.getOriginalName()).append(" B on B.").append(entryPKField)
                .append("=A.FID where A.FID>=? and A.FID<=?");
        final XDBManagerCache cache = XDBManagerCache.get();
        long billts = System.currentTimeMillis();
        DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true),
                new Object[]{subRange.fromPK, subRange.toPK});
        long billms = System.currentTimeMillis() - billts;
        String cacheBillKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType() + "#insertexpand";
        cache.inc(cacheBillKey, 2L);
        String cacheBillMsKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType() + "#insertexpand#ms";
        cache.inc(cacheBillMsKey, (int) billms);
        mp.setProgressDesc_3(BosRes.get("bos-xdb-manager", "DataMoveCallableMove_8",
                "E-R层级:{0},index:{1},分表{2}数据迁入,fromPK={3},toPK={4},size={5}",
                new Object[]{
                        childrenShardingConfig.getName(),
                        shardingIndex,
                        childrenShardingConfig.getTable(),
                        subRange.fromPK,
                        subRange.toPK,
                        subRange.size}));
        mp.setExecSql(sql.toString());
        mp.store();
    }

    /**
     * Deletes from the sharding table the rows of one key span that an earlier run already copied.
     * It probes a single key first and does the full cleanup only when that key is found.
     */
    private void CheckDuplicate(
            ShardingConfig childrenShardingConfig,
            String childrenMovingTable,
            long shardingIndex,
            MovingRange subRange,
            String entryPKField,
            DataMovingProgress mp) {
        TableName entryTN = TableName.of(childrenShardingConfig.getTable());
        String childrenShardingTable = entryTN.getShardingTable(shardingIndex);
        StringBuilder sql = new StringBuilder(128);
        sql.setLength(0);
        // Fetches just one matching key to probe with; if the span has no rows in the original
        // table, nothing is checked or deleted.
        sql.append("select top 1 B.").append(entryPKField).append(" from ").append(childrenMovingTable).append(" A inner join ")
                .append(entryTN.getOriginalName()).append(" B on B.").append(entryPKField)
                .append("=A.FID where A.FID>=? and A.FID<=?");
        //先判断分表是否有迁移重复数据，有则清除
        Object firstObj = DB.query(route, ActionUtil.wrapSQL(sql.toString(), false, true),
                new Object[]{subRange.fromPK, subRange.toPK},
                rs -> {
                    if (rs.next()) {
                        return rs.getObject(1);
                    } else {
                        return null;
                    }
                });
        boolean existsField = false;
        if (firstObj != null) {
            // Only this first key is looked up in the sharding table, so the full cleanup runs
            // only when that key was already copied.
            existsField = existsPK(route, childrenShardingTable, entryPKField, firstObj);
        }
        // When the probe finds nothing, the span is treated as clean and the method returns
        // without storing progress.
        if (!existsField) {
            return;
        }
        sql.setLength(0);
        sql.append("select B.").append(entryPKField).append(" from ").append(childrenMovingTable).append(" A inner join ")
                .append(entryTN.getOriginalName()).append(" B on B.").append(entryPKField)
                .append("=A.FID where A.FID>=? and A.FID<=?");
        // Collects every key of the span from the original table; the delete below removes those
        // keys wherever they are present in the sharding table.
        List<Object> existsList = DB.query(route,
                ActionUtil.wrapSQL(sql.toString(), true, true),
                new Object[]{subRange.fromPK, subRange.toPK},
                rs -> {
                    List<Object> dataList = new ArrayList<>(10);
                    while (rs.next()) {
                        dataList.add(rs.getObject(1));
                    }
                    return dataList;
                });
        // Keys are deleted in DELETE_PAGE_SIZE batches, each batch using one placeholder per key;
        // a batch of 3 keys builds in (?,?,?) and binds the three keys in list order.
        List<MovingRange> deleteMovingRanges = splitRange(existsList, DELETE_PAGE_SIZE);
        for (MovingRange subDelRange : deleteMovingRanges) {
            sql.setLength(0);
            sql.append("delete from ").append(childrenShardingTable).append(" where ").append(entryPKField).append(" in (");
            for (int i = 0; i < subDelRange.pks.size(); i++) {
                sql.append("?");
                if (i != subDelRange.pks.size() - 1) {
                    sql.append(",");
                }
            }
            sql.append(")");
            DB.execute(route,
                    ActionUtil.wrapSQL(sql.toString(), true, true),
                    subDelRange.pks.toArray());
        }

        // The description is stored only when a cleanup ran, together with the last batch's delete
        // SQL.
        mp.setProgressDesc_3(childrenShardingConfig.getName() + "," + childrenShardingConfig.getTable() + BosRes.get("bos-xdb-manager", "DataMoveCallableMove_9",
                "E-R层级:{0},index:{1},分表{2}数据迁移异常恢复清除异常数据,fromPK={3},toPK={4},size={5}",
                new Object[]{
                        childrenShardingConfig.getName(),
                        shardingIndex,
                        childrenShardingConfig.getTable(),
                        subRange.fromPK,
                        subRange.toPK,
                        subRange.size}));
        mp.setExecSql(sql.toString());
        mp.store();
    }

    /**
     * Returns the group keys ordered by depth, where depth counts the ChildrenTableConfig parent
     * hops up to a non-child configuration. Keys of equal depth are ordered by table name,
     * ignoring case.
     */
    private TreeSet<ShardingConfig> getSortConfigKey(
            Multimap<ShardingConfig, ShardingConfig> multimap) {
        // Example: main config has depth 0, its child 1 and a grandchild 2, so they are visited
        // main, child, grandchild.
        TreeSet<ShardingConfig> sortKey = new TreeSet<>((o1, o2) -> {
            int level1 = 0;
            if (o1 instanceof ChildrenTableConfig) {
                ShardingConfig t01 = o1;
                while (t01 instanceof ChildrenTableConfig) {
                    level1++;
                    t01 = ((ChildrenTableConfig) t01).getParent();
                }
            }
            int level2 = 0;
            if (o2 instanceof ChildrenTableConfig) {
                ShardingConfig t02 = o2;
                while (t02 instanceof ChildrenTableConfig) {
                    level2++;
                    t02 = ((ChildrenTableConfig) t02).getParent();
                }
            }
            // Equal depths fall back to a case-insensitive table name comparison, which gives a
            // fixed order among sibling tables.
            if (level1 == level2) {
                return o1.getTable().compareToIgnoreCase(o2.getTable());
            } else {
                return level1 - level2;
            }
        });
        // Only the keys are added; their grouped values are read from the multimap by the caller.
        final Map<ShardingConfig, Collection<ShardingConfig>> map = multimap.asMap();
        for (Map.Entry<ShardingConfig, Collection<ShardingConfig>> entry : map.entrySet()) {
            sortKey.add(entry.getKey());
        }
        return sortKey;
    }
}
