/*
 * Runs one EnableDataMoveCallable on an executor thread with the same per-thread setup as the
 * analysis handler. That setup is an XDB external marker, an executor cache, a DB read/write
 * context and a sharding context, all opened together and closed when call returns or throws. The
 * handler only carries the task, progress entity, moving progress, sharding configs and route into
 * that callable and returns its Boolean result.
 */
package kd.bos.xdb.service.action.parallel;

import java.util.List;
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

public class EnableDataMoveCallableHandler implements Callable<Boolean> {

    private ShardTaskEntity     taskEntity;
    private ShardProgressEntity progressEntity;
    private DataMovingProgress  mp;
    private List<ShardingConfig> shardingConfigs;
    private DBRoute             route;

    /**
     * This constructor takes shardingConfigs before mp, but EnableDataMoveCallable takes mp before
     * shardingConfigs. Keep both orders in mind when changing either signature.
     */
    public EnableDataMoveCallableHandler(ShardTaskEntity taskEntity, ShardProgressEntity progressEntity, List<ShardingConfig> shardingConfigs,
                                         DataMovingProgress mp, DBRoute route) {

        this.taskEntity =taskEntity;
        this.progressEntity =progressEntity;
        this.shardingConfigs =shardingConfigs;
        this.route =route;
        this.mp =mp;
    }

    @Override
    public Boolean call() {
        try (XDBExternal xdbe = XDBExternal.notSupportedAlways("xdb.EnableDataMoveCallableHandler");
            Cache executorCache = CacheContext.get().createExecutorCache();
            DBAnyRWContext dbAnyRWContext = DBShardingRuntime.get().setupThreadDBAnyRWContext();
            ShardingContext ctx = ShardingContext.create()) {
            // The statement type is set to insert on the new sharding context before the move runs
            // inside it.
            ctx.setStatementType(StatementType.insert);

            return DB.__call(true, () -> {
                return DB.__setupExtContextForUsingXdbTableManager(route, false, () -> {
                    // A new EnableDataMoveCallable is built on every call, so no moving state
                    // carries over between runs of this handler.
                    EnableDataMoveCallable enableDataMoveCallable = new EnableDataMoveCallable(taskEntity, progressEntity, mp, shardingConfigs, route);
                    return enableDataMoveCallable.doMoving();
                });
            });
        } catch (Exception e) {
            // call declares no checked exceptions, so any failure is rethrown as a
            // RuntimeException to whoever waits on the result.
            throw ExceptionUtil.asRuntimeException(e);
        }
    }
    
    
}
