package kd.bos.db.temptable.pk.pool;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;

/**
 * A PK temp table in the database: its name, its route, and the tenant and account it belongs to.
 */
public class PKTempTablePooledObject {
    private final RequestContextInfo rc;
    private final DBRoute route;
    private final String table;

    public PKTempTablePooledObject(RequestContextInfo rc, DBRoute route, String table) {
        this.rc = rc;
        this.route = route;
        this.table = table;
    }

    public RequestContextInfo getRequestContextInfo() {
        return rc;
    }

    public DBRoute getRoute() {
        return route;
    }

    public String getTable() {
        return table;
    }

    @Override
    public String toString() {
        return table + '@' + route.getRouteKey() + '#' + rc;
    }
}
