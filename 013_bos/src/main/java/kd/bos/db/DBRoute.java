/*
 * Names a data source by a route key that is trimmed and lowercased, and can map single tables to
 * other route keys. Preset routes and those requested through of() live in a concurrent map, so
 * of() returns one shared instance per normalized key; base and main are the same object as
 * basedata. A key with a dot has a parent named by the text before its first dot. Table mappings
 * are guarded by the instance lock and fall back to the route's own key.
 */
package kd.bos.db;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.tablemanager.TableName;

/**
 * 数据源路由，每个数据源会路由到唯一的数据库实例
 */
public final class DBRoute {

    // region 系统预置数据源

    public static final DBRoute basedata = new DBRoute("basedata"); // 业务库
    public static final DBRoute base = basedata;
    public static final DBRoute main = basedata;

    public static final DBRoute meta = new DBRoute("sys.meta");
    public static final DBRoute workflow = new DBRoute("wf");
    public static final DBRoute log = new DBRoute("log");
    public static final DBRoute permission = new DBRoute("permission");
    public static final DBRoute qing = new DBRoute("qing");

    // endregion

    // region 共享数据源缓存
    private final static Map<String/*数据源key*/, DBRoute/*数据源*/> sharedDBRouteMap = new ConcurrentHashMap<>();
    static {
        sharedDBRouteMap.put(basedata.getRouteKey(), basedata);
        sharedDBRouteMap.put(meta.getRouteKey(), meta);
        sharedDBRouteMap.put(workflow.getRouteKey(), workflow);
        sharedDBRouteMap.put(log.getRouteKey(), log);
        sharedDBRouteMap.put(permission.getRouteKey(), permission);
        sharedDBRouteMap.put(qing.getRouteKey(), qing);
    }
    public static DBRoute of(String routeKey) {
        // A null key becomes "", and " Log " becomes "log", which returns the preset log route.
        routeKey = routeKey == null ? "" : routeKey.trim().toLowerCase();
        DBRoute route = sharedDBRouteMap.get(routeKey);
        if (route == null) {
            // The plain get handles the common case without locking, and computeIfAbsent makes
            // racing callers receive the same new instance.
            route = sharedDBRouteMap.computeIfAbsent(routeKey, key -> new DBRoute(key));
        }
        return route;
    }
    // endregion

    // region 公开方法

    public static String getRouteKey(DBRoute dbRoute) {
        // A null route yields "" rather than throwing.
        return dbRoute == null ? "" : dbRoute.getRouteKey();
    }

    // endregion

    // region 实例变量和方法

    private final String routeKey;
    /**
     * Created lazily by setTableRouteKey; keys are table names normalized through TableName.
     */
    private Map<String/*table*/, String/*routeKey*/> tableRouteMap;

    /**
     * 使用DBRoute.of
     */
    public DBRoute(String routeKey) {
        // The constructor normalizes the same way, but each call makes a new instance, separate
        // from the shared one of() returns for that key.
        this.routeKey = routeKey == null ? "" : routeKey.trim().toLowerCase();
    }

    public boolean isRoot() {
        // "log" is a root, while "sys.meta" is not.
        return routeKey.indexOf('.') == -1;
    }

    public DBRoute parent() {
        // Cuts at the first dot, so "a.b.c" has parent "a" and "sys.meta" has parent "sys"; the
        // parent comes from of().
        int p = routeKey.indexOf('.');
        if (p == -1) return null;
        return of(routeKey.substring(0, p));
    }

    public String getRouteKey() {
        return routeKey;
    }

    /**
     * 获取表的路由key，未设置前返回的是数据源的路由key
     */
    public synchronized String getTableRouteKey(String table) {
        if (tableRouteMap != null) {
            // The lookup key is normalized the same way as in setTableRouteKey, so both sides must
            // go through TableName.
            table = TableName.of(table.trim()).getOriginalName();
            String routeKey = tableRouteMap.get(table);
            if (routeKey != null) return routeKey;
        }
        // With no mapping for the table, the route's own key is returned.
        return routeKey;
    }

    /**
     * 设置表的路由key
     */
    public synchronized DBRoute setTableRouteKey(String table, String tableRouteKey) {
        // Returns this so several tables can be mapped in one chained call.
        if (tableRouteMap == null) tableRouteMap = new HashMap<>();
        table = TableName.of(table.trim()).getOriginalName();
        tableRouteMap.put(table, tableRouteKey);
        return this;
    }

    public synchronized boolean hasEmptyTableRouteKey() {
        return tableRouteMap == null || tableRouteMap.size() == 0;
    }

    public synchronized DBRoute copy(String newRouteKey) {
        DBRoute c = new DBRoute(newRouteKey);
        if (!hasEmptyTableRouteKey()) {
            // The copy gets its own HashMap, so later table mappings on either route do not affect
            // the other.
            c.tableRouteMap = new HashMap<>(tableRouteMap);
        }
        return c;
    }

    @Override
    public synchronized String toString() {
        // For example, a route with no table map prints as "log({})".
        return routeKey + "(" + (tableRouteMap == null ? "{}" : tableRouteMap) + ")";
    }

    // endregion
}
