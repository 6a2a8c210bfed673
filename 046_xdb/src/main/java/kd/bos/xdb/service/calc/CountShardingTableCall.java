package kd.bos.xdb.service.calc;

import kd.bos.db.DBRoute;
import kd.bos.xdb.service.ActionUtil;

/**
 * Counts the rows of one sharding (or prototype) table on the route, bypassing the sharding engine.
 */
public class CountShardingTableCall extends CountTableCall {

    private final DBRoute route;

    public CountShardingTableCall(DBRoute route, String table, String originalName) {
        super(table, originalName);
        this.route = route;
    }

    @Override
    public CountTableCall call() {
        count = ActionUtil.countTableRecord(route, table);
        return this;
    }
}
