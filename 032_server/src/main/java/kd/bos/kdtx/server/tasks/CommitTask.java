/*
 * Retries the commit of global transactions that have stalled in status 2 or 7. The SQL built in
 * setSql feeds the StatusTemplate base, which hands each selected transaction to doJob and
 * recordRetryInfo. doJob re-enters the coordinator with a TX_COMMIT action flagged as a task
 * retry. recordRetryInfo counts the attempt in t_cbs_dtx_retry_stat under trigger type 1 and, at
 * the configured maximum, hands the transaction over to manual handling. warn raises an alarm at
 * the same threshold.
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

/**
 * 分布式事务提交重试任务
 */
public class CommitTask extends StatusTemplate {
    private static final String THREAD_NAME = "CommitTask-Thread";
    private static final String LOCK_KEY = "kdtx.commit-task";

    public CommitTask() {
        super.setThreadName(THREAD_NAME);
        super.setLockKey(LOCK_KEY);
        // Builds the query here so selectSql is set before the base class first runs the task.
        this.setSql();
    }

    @Override
    protected final void setSql() {
        // Rows with an update time older than the commit timeout are selected, or rows that
        // already have a commit retry count, provided that count is below the retry maximum. Any
        // transaction with a trigger-type-2 stat row is skipped. ISNULL turns a missing stat row
        // into counts of 0, and the results are ordered oldest first.
        this.selectSql = "SELECT trs.fid as trs_fid, trs.fxid as fxid, trs.ftx_type as ftx_type, trs.ftenant_id as ftenant_id, trs.faccount_id as faccount_id, "
                + "trs.fcreate_time as fcreate_time, trs.fupdate_time as fupdate_time, rs.fid as rs_fid, ISNULL(rs.fcommit_retry_count, 0) as commit_retry_count, ISNULL(rs.frollback_retry_count, 0) as rollback_retry_count "
                + "FROM t_cbs_dtx_transaction trs LEFT JOIN t_cbs_dtx_retry_stat rs on rs.fxid = trs.fxid and rs.ftrigger_type = 1 "
                + "WHERE trs.fstatus in (2, 7) and (DATEADD(now(), -" + TransCoordinatorConfig.getTaskCommitTimeout()
                + ") > trs.fupdate_time or rs.fcommit_retry_count > 0) and (rs.fcommit_retry_count is null or rs.fcommit_retry_count < "
                + TransCoordinatorConfig.getTaskCommitRetryMax()
                + ") and not exists (select 1 from t_cbs_dtx_retry_stat rs2 where  rs2.fxid=trs.fxid and rs2.ftrigger_type=2) "
                + "ORDER BY trs.fcreate_time";
    }

    @Override
    protected void recordRetryInfo(TxInfo txDo) {
        final String insert_task_commit_retry = "INSERT INTO t_cbs_dtx_retry_stat(fid, fxid, ftrigger_type, fcommit_retry_count, frollback_retry_count, "
                + "fcreate_time, fupdate_time) VALUES(?,?,?,?,?,now(),now())";
        final String update_commit_retry_state = "UPDATE t_cbs_dtx_retry_stat SET fcommit_retry_count = fcommit_retry_count + 1, fupdate_time = NOW() WHERE fid = ?";
        // A retry-stat id of 0 is treated as "no stat row yet", so the first attempt inserts and
        // later attempts increment.
        long retryStatId = ((TxInfoExtra) txDo).getRetryStatId();
        String xid = txDo.getFxid();

        // begin retry tx
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (retryStatId == 0) {
                    // The new row has trigger type 1, a commit count of 1 and a rollback count of
                    // 0, matching the LEFT JOIN condition in the select.
                    boolean ret = DB.execute(DBRoute.base, insert_task_commit_retry, new Object[] { ID.genLongId(), xid, 1, 1, 0 });
                    if (!ret) {
                        throw new KdtxException("insertRetryLog error");
                    }
                } else {
                    boolean ret = DB.execute(DBRoute.base, update_commit_retry_state, new Object[] { retryStatId });
                    if (!ret) {
                        throw new KdtxException("execute update db error.");
                    }
                }
                // Compares the count read before this increment plus one with the maximum. With a
                // maximum of 5, a stored count of 4 gives 5 >= 5, so the transaction goes to
                // manual handling and drops out of the select's count filter.
                if (((TxInfoExtra) txDo).getCommitRetryCount() + 1 >= TransCoordinatorConfig.getTaskCommitRetryMax()) {
                    toManual(txDo.getFxid());
                }
            } catch (Exception e) {
                // mark rollback
                tx.markRollback();
                ExceptionLogger.error(CommitTask.class, "record commit retry info error.", e);
            }
        }
    }

    @Override
    protected void doJob(TxInfo txInfo) {
        // The coordinator reads the xid from the thread's TcContext rather than from an argument,
        // so it must be set before proxyHandleTx.
        TcContext.getOrCreate().setXid(txInfo.getFxid());
        TransCoordinatorService transCoordinatorService = new TransCoordinatorServiceImpl();
        try {
            // The task-retry flag tells the coordinator this commit comes from the retry task
            // rather than a client request.
            TcContext.getOrCreate().setTaskRetry(true);
            transCoordinatorService.proxyHandleTx(ActionType.TX_COMMIT, null);
        } catch (Exception e) {
            // warn itself decides whether the retry count warrants an alarm; the exception is then
            // logged and swallowed so the task moves on.
            warn(txInfo);
            ExceptionLogger.error(CommitTask.class, "handleKdtx commit error.", e);
        }
    }

    @Override
    protected void warn(TxInfo txDo) {
        // Uses the same threshold as recordRetryInfo, so the alarm fires on the attempt that
        // reaches the retry maximum.
        if (((TxInfoExtra) txDo).getCommitRetryCount() + 1 >= TransCoordinatorConfig.getTaskCommitRetryMax()) {
            Map<String, String> sceneInfo = this.getSceneInfo(txDo.getFxid());

            // The alarm goes to the phone stored in the scene info. The message is built from the
            // bundle key commitRetryWarn with the cluster name, scene name, xid and retry maximum.
            AlarmActionServiceFactory.getAlarmService().doAlarm(sceneInfo.get("phone"),
                    Resources.get("bos-kdtx-server", "commitRetryWarn", "", new Object[] { Instance.getClusterName(), sceneInfo.get("name"),
                            txDo.getFxid(), TransCoordinatorConfig.getTaskCommitRetryMax() }));
        }
    }
}
