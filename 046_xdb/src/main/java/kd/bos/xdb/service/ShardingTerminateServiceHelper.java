/*
 * Tears down the sharded tables of an entity whose sharding is being terminated.
 * dropShardingProcessTable loads the entity's shard config and resolves its DB route. Inside the
 * XDB table-manager context it drops each config's tables through dropShardingTables, then the
 * main table's moving tables and the matching moving tables of sub tables. Each step writes a
 * description to a ShardMovingProgress and stores it. On failure it calls setNextTaskstatus,
 * publishes a failure log and rethrows the error as a KDException.
 */
package kd.bos.xdb.service;

import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.action.MovingActionAbst;
import kd.bos.xdb.service.progress.ShardMovingProgress;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;

public class ShardingTerminateServiceHelper {

    /**
     * Holds the table manager of the latest dropShardingProcessTable run; it is written inside
     * that method's callback and is visible to this package.
     */
    static TableManager tm;

    /**
     * Drops the sharding tables and moving tables of the task's entity and disables its sharding configs.
     */
    public static void dropShardingProcessTable(ShardTaskEntity taskEntity){
        String entityNumber = taskEntity.getEntitynumber();
        ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(entityNumber);
        // The first config is used as the main table below, so this list is expected to start with
        // the main table's config.
        List<ShardingConfig> shardingConfigs = configEntity.toShardingConfigs();
        IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(entityNumber,null);
        DBRoute route = DBRoute.of(rootDT.getDBRouteKey());

        // Progress is keyed by task id, entity number and the task's progress sign; the catch
        // block reads its progress type too.
        ShardMovingProgress progress = ShardMovingProgress.of(taskEntity.getId(), entityNumber, taskEntity.getProgresssign());
        try {
            DB.__setupExtContextForUsingXdbTableManager(route, false, ()->{
                TableManager tm = XDBConfig.getTableManager();
                ShardingTerminateServiceHelper.tm = tm;
                progress.setProgressType("ShardingTerminal");
                ShardingConfig mainShardingConfig = shardingConfigs.get(0);
                String mainTable = mainShardingConfig.getTable();
                // The moving tables are read before dropShardingTables clears the table manager's
                // cache for the main table, so the loops below use the list as it stood before any
                // drop.
                String[] movingTables = tm.getMovingTable(mainTable);
                List<String> movingTabList = new ArrayList<>(Arrays.asList(movingTables));
                for (ShardingConfig sc : shardingConfigs){
                    ShardingTerminateServiceHelper.dropShardingTables(route, sc, tm, progress);
                }
                progress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_0",
                        "\u5220\u9664\u4e2d\u95f4\u8868", new Object[0]));
                progress.store(true);
                for (String movingTable : movingTabList){
                    ActionUtil.dropTable(route, movingTable);
                    // Each moving table's cache entry in the table manager is removed right after
                    // its drop.
                    tm.removeCahce(movingTable);
                    progress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_1",
                            "\u5220\u9664\u4e2d\u95f4\u8868\uff1a{0}", new Object[]{movingTable}));
                    progress.store(true);
                }
                progress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionEnableDataMove_8",
                        "\u5220\u9664\u5b50\u8868\u4e2d\u95f4\u8868", new Object[0]));
                progress.store(true);

                // sub tables have their own moving tables, one per moving index of the main table
                Multimap<ShardingConfig, ShardingConfig> multimap = MovingActionAbst.getGroupConfigs(shardingConfigs);
                Map<ShardingConfig, Collection<ShardingConfig>> map = multimap.asMap();
                for (Map.Entry<ShardingConfig, Collection<ShardingConfig>> entry : map.entrySet()) {
                    ShardingConfig key = entry.getKey();
                    // Main-table groups are skipped because their moving tables were dropped just
                    // above.
                    if (key instanceof MainTableConfig) {
                        continue;
                    }
                    for (String movingTable : movingTabList){
                        TableName entryTN = TableName.of(movingTable);
                        // A sub table's moving table reuses the moving index of the main one: with
                        // main moving tables at indexes 1 and 2, each sub-table group drops its
                        // own moving tables for 1 and 2.
                        String subMovingTable = TableName.of(key.getTable()).getMovingTable(entryTN.getMovingIndex());
                        ActionUtil.dropTable(route, subMovingTable);
                        tm.removeCahce(subMovingTable);
                    }
                }

                for (ShardingConfig shardingConfig : shardingConfigs){
                    // Runs only after every drop succeeded, so a failing drop leaves the loaded
                    // configs enabled.
                    shardingConfig.setEnabled(false);
                }
                progress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_2",
                        "\u8fc1\u79fb\u5b8c\u6bd5", new Object[0]));
                progress.store(true);

                return null;

            });
        }catch (Exception e){
            // Any exception thrown out of the table-manager context, including SQL errors from the
            // drops, lands here. The status call is given TERMINATED and SUSPENDED, and the log
            // carries the progress type, which is "ShardingTerminal" once the callback has
            // started.
            ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.TERMINATED, ShardTaskStatusEnum.SUSPENDED);
            ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), "ShardingTerminal Failed", progress.getProgressType());
            throw new KDException(BosErrorCode.bOS, e);
        }
    }

    /**
     * Drops the prototype, snapshot and sharding tables of a config, and for the main table also its map and pk tables.
     */
    public static void dropShardingTables(DBRoute route, ShardingConfig shardingConfig, TableManager tm, ShardMovingProgress progress) throws SQLException {
        String tableName = shardingConfig.getTable();
        TableName tn = TableName.of(tableName);

        // Each drop runs before its progress description is stored, so a stored description means
        // that drop has already run.
        ActionUtil.dropTable(route, tn.getPrototypeTable());
        ActionUtil.dropTable(route, tn.getOriginalsnapTable());
        progress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_0",
                "\u5220\u9664\u539f\u578b\u8868\uff1a{0}", new Object[]{tn.getPrototypeTable()}));
        progress.store(true);
         // Only the main table config also drops its map and pk tables.
         if(shardingConfig instanceof MainTableConfig){
            ActionUtil.dropTable(route, tn.getMapTable());
             progress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_1",
                     "\u5220\u9664map\u8868\uff1a{0}", new Object[]{tn.getMapTable()}));
            progress.store(true);
            ActionUtil.dropTable(route, tn.getPKTable());
             progress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_2",
                     "\u5220\u9664pk\u8868\uff1a{0}", new Object[]{tn.getPKTable()}));
            progress.store(true);
        }
        // The cache entry for this table is cleared before getShardingTable is asked for the list
        // of sharding tables to drop.
        tm.clearCahce(tableName);
        for( String sharingTable : tm.getShardingTable(tableName)){
            ActionUtil.dropTable(route, sharingTable);
            progress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_3",
                    "\u5220\u9664\u5206\u7247\u8868\uff1a{0}", new Object[]{sharingTable}));
            progress.store(true);
        }
    }
}
