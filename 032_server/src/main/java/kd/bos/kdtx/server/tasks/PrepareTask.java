/*
 * Handles transactions left in status 1 whose fupdate_time is older than the prepare timeout. The
 * constructor gives the StatusTemplate base a thread name, a lock key and the select SQL. For each
 * selected transaction, doJob fills the TcContext. A TCC transaction is then rolled back through
 * the coordinator. An EC transaction is resolved from the local transaction logs on its scene's
 * route: every log is registered as a branch and the transaction is committed, or it is rolled
 * back when no logs exist. If an EC scene has no route key, only an alarm is raised.
 * recordRetryInfo and warn do nothing here, so this task keeps no retry counts.
 */
package kd.bos.kdtx.server.tasks;

import java.util.Map;
import java.util.TreeSet;

import kd.bos.bundle.Resources;
import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.localtx.LocalTxDbHelper;
import kd.bos.kdtx.common.localtx.LocalTxLog;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.monitor.alarm.AlarmActionServiceFactory;
import kd.bos.kdtx.server.service.TransCoordinatorService;
import kd.bos.kdtx.server.service.impl.TransCoordinatorServiceImpl;
import kd.bos.kdtx.server.tasks.template.StatusTemplate;
import kd.bos.util.StringUtils;

public class PrepareTask extends StatusTemplate {

    private static final String THREAD_NAME = "PrepareTask-Thread";

    private static final String LOCK_KEY = "kdtx.prepare-task";

    private static final String SQL_ROUTE_KEY = "select ts.froutekey "
            + "from t_cbs_dtx_transaction  tc "
            + "left join t_cbs_dtx_tx_scenes  ts "
            + "on tc.fscenes_tx_id=ts.fid "
            + "where tc.fxid=?";

    public PrepareTask() {
        super.setThreadName(THREAD_NAME);
        super.setLockKey(LOCK_KEY);
        // setSql is final, and the timeout is read only here, so a later config change does not
        // reach an existing instance.
        setSql();
    }


    @Override
    protected final void setSql() {
        // Retry counts come from the trigger-type-1 row of t_cbs_dtx_retry_stat and fall back to 0
        // when there is no such row.
        selectSql = "SELECT trs.fid as trs_fid, trs.fxid as fxid, trs.ftx_type as ftx_type, trs.ftenant_id as ftenant_id, trs.faccount_id as faccount_id, trs.fcreate_time as fcreate_time, trs.fupdate_time as fupdate_time, rs.fid as rs_fid, ISNULL(rs.fcommit_retry_count, 0) as commit_retry_count, ISNULL(rs.frollback_retry_count, 0) as rollback_retry_count FROM t_cbs_dtx_transaction trs LEFT JOIN t_cbs_dtx_retry_stat rs on rs.fxid = trs.fxid and rs.ftrigger_type = 1 WHERE trs.fstatus = 1 and (DATEADD(now(), -" + TransCoordinatorConfig.getTaskPrepareTimeout() + ") > trs.fupdate_time)";
    }


    /**
     * Left empty: prepare-timeout handling writes no retry-stat rows, unlike RollbackTask.
     */
    @Override
    protected void recordRetryInfo(TxInfo txDo) {

    }

    @Override
    protected void doJob(TxInfo txInfo) {
        // The coordinator calls below pass no transaction argument, so the xid, the retry flag and
        // the type are set in TcContext before any of them run.
        TcContext.getOrCreate().setXid(txInfo.getFxid());
        TcContext.getOrCreate().setTaskRetry(true);
        // The numeric type code is stored as its decimal string, so code 1 becomes "1".
        TcContext.getOrCreate().setTxType(txInfo.getFtxType() + "");
        if (txInfo.getFtxType() == DtxType.TCC.getCode()) {
            TransCoordinatorService transCoordinatorService = new TransCoordinatorServiceImpl();
            try {
                transCoordinatorService.proxyHandleTx(ActionType.TX_ROLLBACK, null);
            } catch (Exception e) {
                // A rollback failure is only logged; nothing is rethrown to the task.
                ExceptionLogger.error(PrepareTask.class, "handle kdtx rollback error.", e);
            }
        } else if (txInfo.getFtxType() == DtxType.EC.getCode()) {
            Map<String, String> sceneInfo = getSceneInfo(txInfo.getFxid());
            String routeKey = sceneInfo.get("routeKey");
            // Without a route key the local log table cannot be reached. The scene's phone is
            // alarmed with the cluster name, scene name and xid, and the transaction is left as it
            // is.
            if (StringUtils.isEmpty(routeKey)) {
                AlarmActionServiceFactory.getAlarmService()
                        .doAlarm(sceneInfo.get("phone"),
                                Resources.get("bos-kdtx-server", "routeKeyWarn", "",
                                        new Object[]{Instance.getClusterName(),
                                                sceneInfo.get("name"), txInfo.getFxid()}));
            }else {
                // EC transaction: resolve from the local transaction logs
                doConsistent(routeKey, txInfo.getFxid(), sceneInfo.get("txCode"));
            }
        }
    }

    @Override
    protected void warn(TxInfo txDo) {

    }


    /**
     * Any exception, from the log query, a branch registration or the final commit or rollback, is
     * logged and swallowed.
     */
    private void doConsistent(String routeKey, String xid, String txCode) {
        try {
            // The logs come from the scene's route database, not from the base route, and are
            // visited in the TreeSet's sort order.
            TreeSet<LocalTxLog> localTxLogs = LocalTxDbHelper.getLocalTxLogList(DBRoute.of(routeKey), xid);
            TransCoordinatorService transCoordinatorService = new TransCoordinatorServiceImpl();
            if (localTxLogs != null && localTxLogs.size() > 0) {
                for (LocalTxLog localTxLog : localTxLogs) {
                    // Each log gets a freshly generated branch id, placed in RequestContext just
                    // before its registration.
                    String branchId = Long.toString(ID.genLongId());
                    RequestContext.get().setTccBranchId(branchId);
                    DtxParas dtxParas = new DtxParas();
                    dtxParas.setCloudId(localTxLog.getCloudId());
                    dtxParas.setAppId(localTxLog.getAppId());
                    dtxParas.setResource(localTxLog.getResource());
                    dtxParas.setSeq(localTxLog.getSeq());
                    // The parameter type is copied only together with non-empty parameters.
                    if (StringUtils.isNotEmpty(localTxLog.getParas())) {
                        dtxParas.setParamType(localTxLog.getParaType());
                        dtxParas.setParam(localTxLog.getParas());
                    }
                    BranchActionParam param = new BranchActionParam();
                    param.setResource(localTxLog.getResource());
                    param.setParas(JsonUtils.getParasStr(dtxParas));
                    param.setTxCode(txCode);
                    param.setBranchCode(localTxLog.getCode());
                    param.setSeq(localTxLog.getSeq());

                    transCoordinatorService.proxyHandleBranch(ActionType.BRANCH_REGISTER, param);

                }
                // The commit runs only after every log registered without an exception. A failure
                // part way through skips it, leaving any earlier branches registered but not
                // committed.
                transCoordinatorService.proxyHandleTx(ActionType.TX_COMMIT, null);
            } else {
                // When no local log exists for the xid, the transaction is rolled back.
                transCoordinatorService.proxyHandleTx(ActionType.TX_ROLLBACK, null);
            }
        } catch (Exception e) {
            ExceptionLogger.error(PrepareTask.class, "handle Tcc doConsistent error.", e);
        }
    }
}
