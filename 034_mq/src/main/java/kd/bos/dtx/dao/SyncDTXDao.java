/*
 * Keeps one row per xid in T_DTX_XID through DB on the route each call names, so the row lands on
 * whichever database the route key picks. Callers create the table once, insert the xid with its
 * op code, look it up by xid and delete it. FCREATETIME is stamped from the node's clock at insert
 * and is never read back.
 */
package kd.bos.dtx.dao;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dtx.XidInfo;

/**
 * The xids of committed transactions (T_DTX_XID), written in the caller's transaction.
 */
public class SyncDTXDao implements DTXDao<XidInfo> {
    private static final String TABLE = "T_DTX_XID";

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public void createTable(String routeKey) {
        DB.execute(DBRoute.of(routeKey), "CREATE TABLE " + TABLE
                + " (FXID VARCHAR(64) NOT NULL, FOPCODE VARCHAR(20), FCREATETIME DATETIME, PRIMARY KEY (FXID))");
    }

    @Override
    public void insert(XidInfo info, String routeKey) {
        // A second insert of the same xid breaks the primary key on FXID, and the database rejects
        // the row.
        DB.execute(DBRoute.of(routeKey), "INSERT INTO " + TABLE + " (FXID, FOPCODE, FCREATETIME) VALUES (?, ?, ?)",
                new Object[] { info.getXid(), info.getOpCode(), new Date() });
    }

    @Override
    public XidInfo get(String id, String routeKey) {
        return DB.query(DBRoute.of(routeKey), "SELECT FXID, FOPCODE FROM " + TABLE + " WHERE FXID = ?",
                new Object[] { id }, rs -> rs.next() ? new XidInfo(rs.getString(1), rs.getString(2)) : null);
    }

    @Override
    public void delete(String id, String routeKey) {
        DB.execute(DBRoute.of(routeKey), "DELETE FROM " + TABLE + " WHERE FXID = ?", new Object[] { id });
    }
}
