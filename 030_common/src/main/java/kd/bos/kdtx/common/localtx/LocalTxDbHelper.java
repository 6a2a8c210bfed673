/*
 * Reads rows of the t_dtx_local_tx_log table for one xid through the DB query API. Each call runs
 * inside a TXHandle from TX.requiresNew(), which try-with-resources closes once the query returns.
 * getLocalTxLogList maps each row into a LocalTxLog and collects the rows in a TreeSet ordered by
 * LocalTxLog.compareTo. localTxLogCount returns only the number of matching fid values.
 */
package kd.bos.kdtx.common.localtx;

import java.util.TreeSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class LocalTxDbHelper {

    /**
     * Columns are read by position, so the order of the select list must match the setters for
     * indexes 1 to 10 below.
     */
    public static TreeSet<LocalTxLog> getLocalTxLogList(DBRoute dbRoute, String xid){
        TreeSet<LocalTxLog> ret = null;
        String sql = "SELECT TOP 1000, 0 fid,fxid,fseq,fcloud_id,fapp_id,fresource,fpara_type,fparas,fcode,fbizid FROM t_dtx_local_tx_log WHERE fxid = ? ORDER BY fseq ASC";
        Object[] params = {xid};
        try(TXHandle h = TX.requiresNew();){
            ret = DB.query(dbRoute,sql,params,rs->{
                TreeSet<LocalTxLog> localTxLogSet = new TreeSet<>();
                while(rs.next()){
                    LocalTxLog localTxLog = new LocalTxLog();
                    localTxLog.setFid(rs.getLong(1));
                    localTxLog.setXid(rs.getString(2));
                    localTxLog.setSeq(rs.getLong(3));
                    localTxLog.setCloudId(rs.getString(4));
                    localTxLog.setAppId(rs.getString(5));
                    localTxLog.setResource(rs.getString(6));
                    localTxLog.setParaType(rs.getString(7));
                    localTxLog.setParas(rs.getString(8));
                    localTxLog.setCode(rs.getString(9));
                    localTxLog.setBizId(rs.getString(10));
                    // The TreeSet orders by seq and treats two logs with the same seq as equal, so
                    // add keeps only the first such row.
                    localTxLogSet.add(localTxLog);
                }
                return localTxLogSet;
            });
        }
        return ret;
    }

    public static long localTxLogCount(DBRoute dbRoute,String xid){
        long count = 0;
        String sql = "SELECT count(fid) FROM t_dtx_local_tx_log WHERE fxid = ? ";
        Object[] params = {xid};
        try(TXHandle h = TX.requiresNew()){
            count = DB.query(dbRoute,sql,params,rs->{
                // A count query normally returns one row; the else branch yields 0 if none comes
                // back.
                if(rs.next()){
                    return rs.getLong(1);
                }else{
                    return 0L;
                }
            });
        }
        return count;
    }
}
