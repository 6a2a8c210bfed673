package kd.bos.db.temptable.pk.pool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.cleaner.PKTempTableClearService;
import kd.bos.db.temptable.pk.table.PKTempTableType;

/**
 * One pool per table kind, route, tenant and account, made on first use. The first use also
 * starts the cleaners of these tables (PKTempTableClearService starts them when it loads).
 */
public final class PKTempTablePoolFactory {
    private static final Map<String, PKTempTablePool> pools = new ConcurrentHashMap<>();

    static {
        try {
            Class.forName(PKTempTableClearService.class.getName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private PKTempTablePoolFactory() {
    }

    public static PKTempTablePool getOrCreatePool(DBRoute route, PKTempTableType type) {
        RequestContextInfo rc = RequestContextInfo.get();
        String key = type.name() + '#' + route.getRouteKey() + '#' + rc.getTenantId() + '#' + rc.getAccountId();
        return pools.computeIfAbsent(key, k -> new PKTempTablePoolImpl(rc, route, type));
    }
}
