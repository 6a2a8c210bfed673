/*
 * Runs one unsharding data move as a Callable. call opens an external-call guard, an executor
 * cache, a thread read-write context and a sharding context marked as insert. It then builds a
 * DisableDataMoveCallable inside the route's table-manager context and returns the result of its
 * doMoving. Try-with-resources closes the four resources in reverse order whether the move
 * succeeds or throws.
 */
package kd.bos.xdb.service.action.parallel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.service.progress.DataMovingProgress;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.StatementType;

public class DisableDataMoveCallableHandler implements Callable<Boolean> {

    private ShardTaskEntity taskEntity;
    private ShardProgressEntity progressEntity;
    private DataMovingProgress mp;
    private List<ShardingConfig> shardingConfigs;
    private Map<String, List<String>> oriName2ShardTableMap;
    private DBRoute route;

    public DisableDataMoveCallableHandler(ShardTaskEntity taskEntity, ShardProgressEntity progressEntity,
        List<ShardingConfig> shardingConfigs, DataMovingProgress mp, Map<String, List<String>> oriName2ShardTableMap, DBRoute route) {
        this.taskEntity = taskEntity;
        this.progressEntity = progressEntity;
        this.shardingConfigs = shardingConfigs;
        this.oriName2ShardTableMap = oriName2ShardTableMap;
        this.route = route;
        this.mp = mp;
    }

    @Override
    public Boolean call() {
        try( XDBExternal xdbe = XDBExternal.notSupportedAlways("xdb.DisableDataMoveCallableHandler");
            Cache cc = CacheContext.get().createExecutorCache();
            DBAnyRWContext rwContext = DBShardingRuntime.get().setupThreadDBAnyRWContext();
            ShardingContext ctx = ShardingContext.create();
        ) {
            ctx.setStatementType(StatementType.insert);
            return DB.__call(true, () -> {
                return DB.__setupExtContextForUsingXdbTableManager(route, false,() -> {
                    // The callable is built inside these wrappers, so its constructor's
                    // database-type and column-metadata lookups run in that context.
                    DisableDataMoveCallable disableDataMoveCallable = new DisableDataMoveCallable(taskEntity,progressEntity,mp,shardingConfigs,oriName2ShardTableMap,route);
                    return disableDataMoveCallable.doMoving();
                });
            });
        } catch(Exception e) {
            // Checked exceptions, including the wrapped failure from doMoving, are rethrown as
            // runtime exceptions through ExceptionUtil.
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

}
