package kd.bos.db.temptable.pk.pool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.table.PKTempTableType;

/**
 * One pool per table kind, route, tenant and account, made on first use.
 */
public final class PKTempTablePoolFactory {
    private static final Map<String, PKTempTablePool> pools = new ConcurrentHashMap<>();

    private PKTempTablePoolFactory() {
    }

    public static PKTempTablePool getOrCreatePool(DBRoute route, PKTempTableType type) {
        RequestContextInfo rc = RequestContextInfo.get();
        String key = type.name() + '#' + route.getRouteKey() + '#' + rc.getTenantId() + '#' + rc.getAccountId();
        return pools.computeIfAbsent(key, k -> new PKTempTablePoolImpl(rc, route, type));
    }
}
