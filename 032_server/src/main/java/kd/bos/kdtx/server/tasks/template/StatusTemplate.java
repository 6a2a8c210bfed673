/*
 * Base for status-scanning tasks that run once per account under `LockTemplate`'s lock. `execute`
 * runs the subclass's `selectSql`, maps every row into a `TxInfoExtra` (transaction fields plus
 * commit and rollback retry counts), and then handles each transaction in turn. For each one it
 * calls `recordRetryInfo` and then `doJob`, isolating each transaction's failures. Helpers look up
 * scene details for a transaction and insert a manual-handling retry record.
 */
package kd.bos.kdtx.server.tasks.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.entity.TxInfoExtra;
import kd.bos.kdtx.common.exception.ExceptionLogger;

public abstract class StatusTemplate extends LockTemplate {

    //查询sql，不同类型子类依赖，需要在自己实现类里重新定义
    protected String selectSql = "";

    //锁的key，需要在实现的job类里填充
    protected String lockKey = "";

    private String lockId = "";

    public static final String PROJECT_NAME= "bos-kdtx-server";

    //公共sql
    protected static final String SQL_PREFIX = "SELECT trs.fid as trs_fid, trs.fxid as fxid, trs.ftx_type as ftx_type, trs.ftenant_id as ftenant_id, trs.faccount_id as faccount_id, trs.fcreate_time as fcreate_time, trs.fupdate_time as fupdate_time, rs.fid as rs_fid, ISNULL(rs.fcommit_retry_count, 0) as commit_retry_count, ISNULL(rs.frollback_retry_count, 0) as rollback_retry_count FROM t_cbs_dtx_transaction trs LEFT JOIN t_cbs_dtx_retry_stat rs on rs.fxid = trs.fxid and rs.ftrigger_type = 1 WHERE ";

    private static final String SQL_SCENE_INFO = "select ts.fphone,ts.fname,ts.froutekey,ts.fcode from t_cbs_dtx_transaction  tc "
                            +"left join t_cbs_dtx_tx_scenes  ts on tc.fscenes_tx_id=ts.fid where tc.fxid=?";

    /**
     * Inserts a stats row with trigger type 2 and both counts 0, separate from the type-1 rows
     * that `SQL_PREFIX` joins.
     */
    private static final String SQL_TO_MANUAL = "INSERT INTO t_cbs_dtx_RETRY_STAT( FID,FXID,FTRIGGER_TYPE,FCOMMIT_RETRY_COUNT,"
        +"FROLLBACK_RETRY_COUNT,FCREATE_TIME,FUPDATE_TIME) VALUES(?,?,2,0,0,NOW(),NOW())";

    /**
     * 运行step
     * 1. 查询相应状态事务集合
     * 2. 记录重试次数
     * 3. 执行具体逻辑
     */
    @Override
    protected void execute() {
        //1. 查询相应状态事务集合
        List<TxInfoExtra> txDOList = new ArrayList<>();
        // If the query fails, no transaction in this account is processed.
        try ( DataSet ds = DB.queryDataSet("", DBRoute.base, selectSql, null) ) {
            Iterator<Row> iter = ds.iterator();
            while(iter.hasNext()) {
                Row row = iter.next();
                TxInfoExtra txInfo = new TxInfoExtra();
                txInfo.setFid(row.getLong("trs_fid"));
                txInfo.setFxid(row.getString("fxid"));
                txInfo.setFtenantId(row.getString("ftenant_id"));
                txInfo.setFaccountId(row.getLong("faccount_id"));
                txInfo.setFcreateTime(row.getDate("fcreate_time"));
                txInfo.setFupdateTime(row.getDate("fupdate_time"));

                // A null `rs_fid` means no type-1 stats row exists, and it is stored as 0L.
                txInfo.setRetryStatId(row.getLong("rs_fid") == null ? 0L : row.getLong("rs_fid"));
                txInfo.setCommitRetryCount(row.getInteger("commit_retry_count"));
                txInfo.setRollbackRetryCount(row.getInteger("rollback_retry_count"));

                txInfo.setFtxType(row.getInteger("ftx_type"));

                txDOList.add(txInfo);
            }
        } catch(Exception e) {
            ExceptionLogger.error(StatusTemplate.class, "SELECT t_cbs_dtx_transaction error", e);
            return;
        }

        // Each transaction is handled independently; an exception is logged and the loop continues
        // with the next one.
        txDOList.forEach(txDO -> {
            try {
                //2.  记录重试次数
                recordRetryInfo(txDO);

                //3. 执行相应步骤
                doJob(txDO);
            } catch (Exception e) {
                ExceptionLogger.error(StatusTemplate.class, "execute job error.", e);
            }
        });
    }

    protected abstract void setSql();

    protected abstract void recordRetryInfo(TxInfo txDO);

    protected abstract void doJob(TxInfo tx);

    protected abstract void warn(TxInfo txDO);

    /**
     * Returns an empty map when the transaction has no row; otherwise it uses only the first row
     * and fills the keys phone, name, routeKey and txCode, whose values may be null from the LEFT
     * JOIN.
     */
    protected Map<String ,String> getSceneInfo(String xid){
        Map<String , String> map = new HashMap<>();
        try (DataSet ds = DB.queryDataSet("", DBRoute.base,
            SQL_SCENE_INFO,
            new Object[]{xid})){
            if(ds != null && ds.hasNext()){
                Row row = ds.next();
                map.put("phone",row.getString("fphone"));
                map.put("name",row.getString("fname"));
                map.put("routeKey",row.getString("froutekey"));
                map.put("txCode",row.getString("fcode"));
            }
        }
        return map;
    }

    protected void toManual(String xid){
        // Each call gets a newly generated id, so calling it twice for one xid inserts two rows.
        Object[] params = {ID.genLongId(), xid};
        DB.execute(DBRoute.base, SQL_TO_MANUAL, params);
    }

}
