/*
 * Creates, on route basedata, any of six data sync tables the current account lacks. Tables
 * already there are left as they are, so a second call does nothing, and a changed statement here
 * never alters an existing table.
 */
package kd.bos.dts.init.table;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Creates the data sync tables of the current account (route basedata) that are missing: the
 * issued configs, the applied snapshot, the op log, the locks, the relation table configs.
 */
public class TableInitialize {
    /**
     * Pairs of a table name and its CREATE statement. The existence check uses only the name, so
     * it must match the table its statement creates. T_DTS_LOCK is keyed on FKEY, so a second
     * insert of one key fails, which DBLock relies on.
     */
    private static final String[][] TABLES = {
        { "t_dts_datasyncconfig", "CREATE TABLE t_dts_datasyncconfig (fid BIGINT NOT NULL PRIMARY KEY, fentitynumber VARCHAR(80),"
                + " fentityfields VARCHAR(2000), fdestinationtype VARCHAR(30), fregion VARCHAR(100), fmappingrule VARCHAR(200),"
                + " fstatus VARCHAR(20), ftables VARCHAR(500), fbusinesstype VARCHAR(30), fenable CHAR(1))" },
        { "t_dts_syncconfigsnapshot", "CREATE TABLE t_dts_syncconfigsnapshot (fid BIGINT NOT NULL PRIMARY KEY, fentitynumber VARCHAR(80),"
                + " fentityfields VARCHAR(2000), fdestinationtype VARCHAR(30), fregion VARCHAR(100), fmappingrule VARCHAR(200),"
                + " fbusinesstype VARCHAR(30), fstatus VARCHAR(20), ftimingsequence VARCHAR(100))" },
        { "T_DTS_LOG", "CREATE TABLE T_DTS_LOG (FID BIGINT NOT NULL PRIMARY KEY, FSYNCOBJECT VARCHAR(200), FTITLE VARCHAR(100),"
                + " FSYNCLOG VARCHAR(500), FLOGTIME DATETIME)" },
        { "T_DTS_LOCK", "CREATE TABLE T_DTS_LOCK (FKEY VARCHAR(200) NOT NULL PRIMARY KEY, FLOCKTIME DATETIME)" },
        { "T_DTS_TABLE_CONFIG", "CREATE TABLE T_DTS_TABLE_CONFIG (FID BIGINT NOT NULL PRIMARY KEY, FENTITYNUMBER VARCHAR(80))" },
        { "T_DTS_TABLE_CONFIG_ENTRY", "CREATE TABLE T_DTS_TABLE_CONFIG_ENTRY (FID BIGINT, FENTRYID BIGINT NOT NULL PRIMARY KEY,"
                + " FSEQ INT, FRELATIONTABLE VARCHAR(80), FRELATIONFIELD VARCHAR(80), FCONFIGTYPE CHAR(1))" } };

    public static void initTable() {
        for (String[] t : TABLES) {
            // For example, an account holding only t_dts_datasyncconfig gets five CREATE
            // statements. Upgrader.upgrade calls this, while Upgrader.hasFinish checks only
            // t_dts_syncconfigsnapshot and T_DTS_LOCK.
            if (!DB.exitsTable(DBRoute.basedata, t[0])) {
                DB.execute(DBRoute.basedata, t[1]);
            }
        }
    }
}
