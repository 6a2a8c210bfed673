/*
 * Is a process-wide registry that records the request context, route and operator of each
 * registered core service, keyed by tenant, account and route key, and returns them as a snapshot
 * list.
 */
package kd.bos.db.pktemptable.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.table.PKTempTableOperator;

/**
 * 临时表运行时的相关上下文
 */
public class PKTempTableRuntimeContext {

    private static final PKTempTableRuntimeContext INSTANCE = new PKTempTableRuntimeContext();

    private final Map<String, Context> store = new ConcurrentHashMap<>(64);

    static PKTempTableRuntimeContext getInstance() {
        return INSTANCE;
    }

    public void register(PKTempTableCoreService service) {
        RequestContextInfo rc = service.getRc();
        DBRoute route = service.getRoute();
        // The key has the form tenant#account#routeKey. computeIfAbsent keeps the first
        // registration, so a later service with the same key does not replace its entry.
        store.computeIfAbsent(rc.getTenantId() + '#' + rc.getAccountId() + '#' + route.getRouteKey(),
                k -> new Context(rc, route, service.getOperator()));
    }

    public List<Context> snapshotRuntimeContext() {
        // A new list of the current entries, so later registrations do not change a list already
        // handed out.
        return new ArrayList<>(store.values());
    }

    /**
     * Holds the context, route and operator of one registered service, with final fields.
     */
    public static class Context {
        private final RequestContextInfo rc;
        private final DBRoute route;
        private final PKTempTableOperator operator;

        public Context(RequestContextInfo rc, DBRoute route, PKTempTableOperator operator) {
            this.rc = rc;
            this.route = route;
            this.operator = operator;
        }

        public RequestContextInfo getRc() {
            return rc;
        }

        public DBRoute getRoute() {
            return route;
        }

        public PKTempTableOperator getOperator() {
            return operator;
        }
    }
}
