/*
 * Static entry points that open a new local transaction, optionally tagged, and wrap it with a
 * distributed session in a DTXHandle, whose constructor begins the global transaction at once.
 */
package kd.bos.kdtx.sdk.tm;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.constant.DtxType;

/**
 * 用于执行业务
 */
public class DTX {

    /**
     * 开启新事务
     */
    public static DTXHandle requiresNew(DBRoute dbRoute, DtxType type, String txCode){
        TXHandle txHandle = TX.requiresNew();
        return new DTXHandle(dbRoute, type, txHandle, txCode);
    }

    /**
     * 开启新事务
     */
    public static DTXHandle requiresNew(DBRoute dbRoute, DtxType type, String tag, String txCode){
        TXHandle txHandle = TX.requiresNew(tag);
        return new DTXHandle(dbRoute, type, txHandle, txCode);
    }
}
