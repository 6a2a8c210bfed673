/*
 * Resolves a route to the core service of its physical database. The route is first mapped through
 * the archive mapping. The first writable config is then found, walking up to parent routes if
 * none is found. route#tenant#account is mapped to the config's sharing id, and each sharing id
 * gets one service. Routes and tenants that share a physical database share a service, which keeps
 * the context and route of its first caller.
 */
package kd.bos.db.pktemptable.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.utils.OnlyUseFor;

/**
 * 使用物理库作为Key,获取表管理实例.
 */
@OnlyUseFor({"bos-dbengine", "bos-ormengine"})
public class PKTempTableServiceFactory {

    private static final Map<String, PKTempTableService> SERVICE_STORE = new ConcurrentHashMap<>(64);

    private static final Map<String, String> PHYSICAL_KEY_MAP = new ConcurrentHashMap<>(64);

    private PKTempTableServiceFactory() {
    }

    public static PKTempTableService getService(DBRoute route) {
        // Taken from the current thread, so tenant and account come from the calling request.
        RequestContextInfo rc = RequestContextInfo.get();

        // 判断是否需要做归档映射转换route
        DBRoute newRoute = DBRoute.of(ArchiveRoute.getMapRoute(route.getRouteKey()));
        String routeKey = newRoute.getRouteKey() + '#' + rc.getTenantId() + '#' + rc.getAccountId();
        // 查询可写的数据库配置
        DBConfig config = loadForWriteConfig(newRoute, rc.getTenantId(), rc.getAccountId());
        // Cached on first use; a later change in the config's sharing id does not update this
        // mapping.
        String physicalDbKey = PHYSICAL_KEY_MAP.computeIfAbsent(routeKey, k -> config.getSharingId());
        // Created inside computeIfAbsent, so the constructor, which also starts the daemons, runs
        // at most once per physical database key.
        return SERVICE_STORE.computeIfAbsent(physicalDbKey, k -> {
            DBType dbType = config.getDBType();
            return new PKTempTableCoreService(newRoute, rc, dbType);
        });
    }

    /**
     * 获取对于的写数据库
     *
     * @param route 路由key
     * @return 数据库配置
     */
    private static DBConfig loadForWriteConfig(DBRoute route, String tenantId, String accountId) {
        List<DBConfig> configList = DBConfig.loadFromDataCenter(tenantId, route.getRouteKey(), accountId, true);
        // The first config that is not read-only wins.
        for (DBConfig config : configList) {
            if (!config.isReadOnly()) {
                return config;
            }
        }
        // A root route without a writable config fails. Otherwise the search recurses to the
        // parent, so a child route with only read-only configs uses its parent's writable config.
        if (route.isRoot()) {
            throw new PKTempTableException(
                    "RouteKey: " + route.getRouteKey() + '#' + tenantId + '#' + accountId
                            + " don't has db config for write.");
        } else {
            DBRoute parent = route.parent();
            if (parent == null) {
                throw new PKTempTableException(
                        "RouteKey: " + route.getRouteKey() + '#' + tenantId + '#' + accountId
                                + " don't has db config for write, parent is null.");
            }
            return loadForWriteConfig(parent, tenantId, accountId);
        }
    }

}
