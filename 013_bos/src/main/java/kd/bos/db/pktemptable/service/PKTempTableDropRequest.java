package kd.bos.db.pktemptable.service;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;

/**
 * A table to drop, with its meta row, as the tenant and account it belongs to. With retry a
 * failed drop is tried again later (PKTempTableDropDelayService); else the table stays in the meta
 * table for the clear service.
 */
public class PKTempTableDropRequest {
    private final RequestContextInfo rc;
    private final DBRoute route;
    private final String name;
    private final PKTempTableOperator operator;
    private final boolean retry;
    private final long createTime = System.currentTimeMillis();

    public PKTempTableDropRequest(RequestContextInfo rc, DBRoute route, String name, PKTempTableOperator operator,
            boolean retry) {
        this.rc = rc;
        this.route = route;
        this.name = name;
        this.operator = operator;
        this.retry = retry;
    }

    boolean isRetry() {
        return retry;
    }

    long getCreateTime() {
        return createTime;
    }

    void drop() throws Exception {
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            operator.drop(route, name);
            PKTempTableMetaUtils.delete(route, name);
        }
    }

    @Override
    public String toString() {
        return name + '@' + route.getRouteKey() + '#' + rc;
    }
}
