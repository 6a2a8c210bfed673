package kd.bos.dts.service.upgrade;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.init.table.TableInitialize;

/**
 * Brings the current account's data sync store to this version: its tables (TableInitialize).
 */
public class Upgrader {

    public static boolean hasFinish() {
        return DB.exitsTable(DBRoute.basedata, "t_dts_syncconfigsnapshot")
                && DB.exitsTable(DBRoute.basedata, "T_DTS_LOCK");
    }

    public static void upgrade() {
        TableInitialize.initTable();
    }
}
