/*
 * Runs EnableAnalysisCallable as a Callable<Boolean> on an executor thread with its own per-thread
 * setup. call opens an XDB external marker, an executor cache, a DB read/write context and a
 * sharding context in one try-with-resources, so all four close when the work returns or throws.
 */
package kd.bos.xdb.service.action.parallel;

import java.util.concurrent.Callable;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.service.action.ShardActionEnableAnalysis;
import kd.bos.xdb.sharding.sql.StatementType;

public class EnableAnalysisCallableHandler implements Callable<Boolean> {

    private ShardActionEnableAnalysis actionEnableAnalysis;
    private ShardTaskEntity           taskEntity;
    private DBRoute                   route;

    public EnableAnalysisCallableHandler(ShardActionEnableAnalysis actionEnableAnalysis, ShardTaskEntity taskEntity, DBRoute route) {
        this.actionEnableAnalysis = actionEnableAnalysis;
        this.taskEntity = taskEntity;
        this.route = route;
    }

    @Override
    public Boolean call() {
        try (XDBExternal xdbe = XDBExternal.notSupportedAlways("xdb.EnableAnalysisCallableHandler");
            Cache executorCache = CacheContext.get().createExecutorCache();
            DBAnyRWContext dbAnyRWContext = DBShardingRuntime.get().setupThreadDBAnyRWContext();
            ShardingContext ctx = ShardingContext.create()) {
            // The sharding context gets the insert statement type before any work runs inside it.
            ctx.setStatementType(StatementType.insert);

            // doMoving runs inside the nested DB calls under the given route, and its pause flag
            // becomes the result of call.
            return DB.__call(true, () -> {
                return DB.__setupExtContextForUsingXdbTableManager(route, false, () -> {
                    EnableAnalysisCallable enableAnalysisCallable = new EnableAnalysisCallable(actionEnableAnalysis, taskEntity);
                    return enableAnalysisCallable.doMoving();
                });
            });
        } catch (Exception e) {
            // call declares no checked exceptions, so every failure, including the wrapped error
            // from doMoving, leaves as a RuntimeException.
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

}
