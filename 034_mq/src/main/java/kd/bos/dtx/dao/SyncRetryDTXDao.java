/*
 * Stores one row per piece of done work in T_DTX_DONE, keyed by FID rather than by xid, so one xid
 * can own many rows. Work is recorded by insert on the given route, checked with get before it is
 * done again, and removed with delete. FCREATETIME is the node's clock at insert and is never read
 * back.
 */
package kd.bos.dtx.dao;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dtx.model.RetryInfo;

/**
 * The work already done for transactions (T_DTX_DONE), so a redelivery does it no second time.
 */
public class SyncRetryDTXDao implements DTXDao<RetryInfo> {
    private static final String TABLE = "T_DTX_DONE";

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public void createTable(String routeKey) {
        DB.execute(DBRoute.of(routeKey), "CREATE TABLE " + TABLE
                + " (FID VARCHAR(128) NOT NULL, FXID VARCHAR(128), FOPCODE VARCHAR(20), FCREATETIME DATETIME, PRIMARY KEY (FID))");
    }

    @Override
    public void insert(RetryInfo info, String routeKey) {
        DB.execute(DBRoute.of(routeKey), "INSERT INTO " + TABLE + " (FID, FXID, FOPCODE, FCREATETIME) VALUES (?, ?, ?, ?)",
                new Object[] { info.getId(), info.getXid(), info.getOpCode(), new Date() });
    }

    @Override
    public RetryInfo get(String id, String routeKey) {
        // Returns null when no row has the id. The op code is set after construction because
        // RetryInfo's constructor takes only the id and the xid.
        return DB.query(DBRoute.of(routeKey), "SELECT FID, FXID, FOPCODE FROM " + TABLE + " WHERE FID = ?",
                new Object[] { id }, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    RetryInfo info = new RetryInfo(rs.getString(1), rs.getString(2));
                    info.setOpCode(rs.getString(3));
                    return info;
                });
    }

    @Override
    public void delete(String id, String routeKey) {
        DB.execute(DBRoute.of(routeKey), "DELETE FROM " + TABLE + " WHERE FID = ?", new Object[] { id });
    }
}
