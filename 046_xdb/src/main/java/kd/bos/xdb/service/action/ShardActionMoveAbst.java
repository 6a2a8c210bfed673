/*
 * Base for the data-move actions of a sharding task. doSharding first reloads the task and its
 * sharding config through refreshPrePare, then calls the subclass's doMoving inside a
 * ShardingContext whose statement type is set to insert. refreshPrePare fills the protected fields
 * that subclasses read: the config entity, the sharding configs with the main table's at index 0,
 * the main table name, the root entity type, the DB route and the table manager. It therefore has
 * to run before doMoving. Helpers return the main table's moving tables in numeric order and check
 * a runtime pause flag for the main table.
 */
package kd.bos.xdb.service.action;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.tablemanager.TableManager;

public abstract class ShardActionMoveAbst extends ShardActionAbst {

    private final static Log log = LogFactory.getLog(ShardActionMoveAbst.class);

    public ShardTaskRuntime shardTaskRuntime = ShardTaskRuntime.get();




    /**
     * These fields stay null until refreshPrePare runs and are reloaded on every doSharding call.
     */
    protected ShardConfigEntity configEntity;

    protected List<ShardingConfig> shardingConfigs;


    protected ShardingConfig mainShardingConfig;

    public String mainTable;

    protected IDataEntityType rootDT;

    protected DBRoute route;

    protected TableManager tm;

    protected ORM orm = ORM.create();

    ShardActionMoveAbst(ShardTaskEntity taskEntity) {
        super(taskEntity);
    }

    protected void refreshPrePare() {
        refreshTaskEntity();

        configEntity = getConfigEntity();


        shardingConfigs = configEntity.toShardingConfigs();
        // Subclasses treat the first converted config as the main table's config.
        mainShardingConfig = shardingConfigs.get(0);

        mainTable = mainShardingConfig.getTable();
        rootDT = ORMConfiguration.innerGetDataEntityType(entitynumber, null);
        route = DBRoute.of(rootDT.getDBRouteKey());

        tm = XDBConfig.getTableManager();

        // The configs pass through a HashSet, so duplicates collapse and the array handed to
        // replaceConfigs for mainTable has no defined order.
        Set<ShardingConfig> configs = new HashSet<>();
        if (shardingConfigs != null) {
            configs.addAll(shardingConfigs);
            XDBConfig.getShardingConfigProvider().replaceConfigs(mainTable, configs.toArray(new ShardingConfig[configs.size()]));
        }
    }


    @Override
    public void doSharding() throws Exception {
        refreshPrePare();

        // The context is closed whether doMoving returns or throws.
        try (ShardingContext ctx = ShardingContext.create()) {
            ctx.setStatementType(StatementType.insert);

            doMoving();
        }
    }

    public abstract void doMoving() throws Exception;

    protected String[] getMovingTable() throws SQLException {
        String[] movingTables = tm.getMovingTable(mainTable);
        // Sorting by numeric suffix puts T$m2 before T$m10, where a plain string sort would put
        // T$m10 first.
        movingTables = getSortTables(movingTables, "$m");

        return movingTables;
    }
    protected String[] getSortTables(String[] sortTables, String split) {
        split = split.toUpperCase();

        // An array with zero or one name is returned unchanged.
        if (sortTables.length > 1) {
            Map<Long, String> map = new HashMap<>(sortTables.length);

            String[] sortedMovingtables = new String[sortTables.length];
            long[] indexes = new long[sortTables.length];

            // The marker position is found in the first name only and reused for every name, so
            // all names must have the same prefix length, and the text after the marker must parse
            // as a long or parseLong throws. Example: for T$m10 the last $M is at index 1, so the
            // suffix starts at index 3 and gives 10.
            int lastIndexOfMV = sortTables[0].toUpperCase().lastIndexOf(split);

            for (int i = 0; i < sortTables.length; i++) {
                String table = sortTables[i];
                long index = Long.parseLong(table.substring(lastIndexOfMV + split.length()));
                indexes[i] = index;
                // Names with equal suffixes share one map entry, so the last of them fills every
                // slot for that index.
                map.put(index, table);
            }
            Arrays.sort(indexes);
            for (int i = 0; i < indexes.length; i++) {
                sortedMovingtables[i] = map.get(indexes[i]);
            }
            return sortedMovingtables;
        }
        return sortTables;
    }

    /**
     * 查询任务状态是否暂停
     * @return true|false
     */
    public boolean isTaskPaused() {
        // When the runtime reports the main table as paused, the task is marked suspended and a
        // pause log is published before returning true, so callers only need to stop their work.
        if (shardTaskRuntime.isTaskPaused(mainTable)) {
            ShardTaskRepository.get().setTaskSuspended(taskEntity.getId());

            log.info(MessageFormat.format("shard moving task paused, taskId:{0},entitynumber:{1},mainTable:{2},tasknode:{3}", taskEntity.getId(), taskEntity.getEntitynumber(), mainTable, taskEntity.getTasknode()));
            ShardLogPublish.get().publishOperationLog(taskEntity.getId(), entitynumber, BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_0", "任务暂停"), this.getProgressType());

            return true;
        }
        return false;
    }
}
