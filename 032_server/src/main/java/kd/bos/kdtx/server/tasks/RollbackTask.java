/*
 * Retries rollback for transactions in status 3 or 6 that need it. A transaction qualifies when it
 * is past the rollback timeout or has already been retried, its rollback retry count is still
 * under the configured maximum, and it has no trigger-type-2 retry-stat row. doJob sets the
 * TcContext and asks the coordinator to roll back; on failure, warn raises an alarm once this
 * attempt reaches the maximum. recordRetryInfo inserts or increments the trigger-type-1 retry row
 * in its own transaction and calls toManual at that same threshold.
 */
package kd.bos.kdtx.server.tasks;

import java.util.Map;

import kd.bos.bundle.Resources;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.entity.TxInfoExtra;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.monitor.alarm.AlarmActionServiceFactory;
import kd.bos.kdtx.server.service.TransCoordinatorService;
import kd.bos.kdtx.server.service.impl.TransCoordinatorServiceImpl;
import kd.bos.kdtx.server.tasks.template.StatusTemplate;

public class RollbackTask extends StatusTemplate {

    private static final String THREAD_NAME = "RollbackTask-Thread";

    private static final String LOCK_KEY = "kdtx.rollback-task";

    public RollbackTask() {
        super.setThreadName(THREAD_NAME);
        super.setLockKey(LOCK_KEY);
        // As in PrepareTask, setSql is final, and the timeout and retry maximum are read only
        // once, at construction.
        setSql();
    }


    @Override
    protected final void setSql() {
        // A retried row (rollback count above 0) is picked again without waiting for the timeout.
        // The count must stay below the maximum: with a maximum of 5, counts 0 to 4 qualify, and 5
        // drops out.
        selectSql =
                "SELECT trs.fid as trs_fid, trs.fxid as fxid, trs.ftx_type as ftx_type, trs.ftenant_id as ftenant_id, trs.faccount_id as faccount_id, trs.fcreate_time as fcreate_time, trs.fupdate_time as fupdate_time, rs.fid as rs_fid, ISNULL(rs.fcommit_retry_count, 0) as commit_retry_count, ISNULL(rs.frollback_retry_count, 0) as rollback_retry_count "
                        + "FROM t_cbs_dtx_transaction trs "
                        + "LEFT JOIN t_cbs_dtx_retry_stat rs on rs.fxid = trs.fxid and rs.ftrigger_type = 1 "
                        + "WHERE trs.fstatus in (3, 6) and (DATEADD(now(), -"
                        + TransCoordinatorConfig.getTaskRollbackTimeout() + ") > trs.fupdate_time or rs.frollback_retry_count > 0) "
                        + "and (rs.frollback_retry_count is null or rs.frollback_retry_count < "
                        + TransCoordinatorConfig.getTaskRollbackRetryMax() + ") "
                        + "and not exists (select 1 from t_cbs_dtx_retry_stat rs2 where  rs2.fxid=trs.fxid and rs2.ftrigger_type=2)";
    }


    @Override
    protected void recordRetryInfo(TxInfo txDo) {
        String insert_task_rollback_retry = "INSERT INTO t_cbs_dtx_retry_stat(fid, fxid, ftrigger_type, fcommit_retry_count, frollback_retry_count, fcreate_time, fupdate_time) VALUES(?,?,?,?,?,now(),now())";

        String update_rollback_retry_state = "UPDATE t_cbs_dtx_retry_stat SET frollback_retry_count = frollback_retry_count + 1, fupdate_time = NOW() WHERE fid = ?";

        long retryStatId = ((TxInfoExtra) txDo).getRetryStatId();
        String xid = txDo.getFxid();
        // A new transaction keeps the retry bookkeeping apart from the caller's transaction; any
        // failure rolls it back and is logged.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // A retryStatId of 0 is treated as having no retry row yet. It is inserted with
                // trigger type 1, commit count 0 and rollback count 1; otherwise the existing
                // row's rollback count is incremented by one.
                if (retryStatId == 0) {
                    boolean ret = DB.execute(DBRoute.base,
                            insert_task_rollback_retry,
                            new Object[]{ID.genLongId(), xid, 1, 0, 1});
                    if (!ret) {
                        throw new KdtxException("insertRetryLog error");

                    }
                } else {
                    boolean ret = DB.execute(DBRoute.base, update_rollback_retry_state, new Object[]{retryStatId});
                    if (!ret) {
                        throw new KdtxException("execute update db error.");
                    }
                }
                // The same threshold is used as in warn. With a maximum of 3, a stored count of 2
                // gives 2 + 1 >= 3, so this attempt hands the xid to toManual.
                if (((TxInfoExtra) txDo).getRollbackRetryCount() + 1 >= TransCoordinatorConfig.getTaskRollbackRetryMax()) {
                    toManual(txDo.getFxid());
                }
            } catch (Exception e) {
                // Marking rollback undoes this transaction's insert or update, together with
                // anything toManual did inside it; the error is logged, not rethrown.
                tx.markRollback();
                ExceptionLogger.error(RollbackTask.class, "recordRetryInfo error, xid=" + xid, e);
            }
        }
    }


    @Override
    protected void doJob(TxInfo txInfo) {
        TcContext.getOrCreate().setXid(txInfo.getFxid());
        TransCoordinatorService transCoordinatorService = new TransCoordinatorServiceImpl();
        try {
            TcContext.getOrCreate().setTaskRetry(true);
            transCoordinatorService.proxyHandleTx(ActionType.TX_ROLLBACK, null);
        } catch (Exception e) {
            // warn runs before logging. It alarms only on the attempt that reaches the retry
            // maximum.
            warn(txInfo);
            ExceptionLogger.error(RollbackTask.class, "handleKdtx commit error", e);
        }
    }

    @Override
    protected void warn(TxInfo txDo) {
        // The stored count plus this attempt is compared with the maximum, so the alarm fires only
        // on the last permitted retry. The message carries the cluster, scene name, xid and
        // maximum.
        if (((TxInfoExtra) txDo).getRollbackRetryCount() + 1 >= TransCoordinatorConfig.getTaskRollbackRetryMax()) {
            Map<String, String> sceneInfo = getSceneInfo(txDo.getFxid());
            AlarmActionServiceFactory.getAlarmService()
                    .doAlarm(sceneInfo.get("phone"),
                            Resources.get("bos-kdtx-server", "rollbackRetryWarn", "",
                                    new Object[]{Instance.getClusterName(), sceneInfo.get("name"),
                                            txDo.getFxid(),
                                            TransCoordinatorConfig.getTaskRollbackRetryMax()}));
        }
    }


}
