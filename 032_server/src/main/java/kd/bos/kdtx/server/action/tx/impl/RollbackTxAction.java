/*
 * Rolls back a global transaction. handle accepts only the Preparing, RollbackFailed or
 * Rollbacking states and refuses EC-type transactions that still have local transaction log rows.
 * It then moves the status to ROLLBACKING and runs rollback inline or on the async pool. rollback
 * reloads the state and, only when it is Rollbacking, rolls back, records ROLLBACKED and deletes
 * the business info.
 */
package kd.bos.kdtx.server.action.tx.impl;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.exception.NoDbRouteException;
import kd.bos.kdtx.common.exception.TxRollbackFailException;
import kd.bos.kdtx.common.localtx.LocalTxDbHelper;
import kd.bos.kdtx.server.action.tx.TxAction;
import kd.bos.kdtx.server.async.ActionAsyncServiceImpl;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.state.TcState;
import kd.bos.kdtx.server.state.adapter.UpdateTxAdapter;
import kd.bos.kdtx.server.state.impl.PreparingState;
import kd.bos.kdtx.server.state.impl.RollbackFailedState;
import kd.bos.kdtx.server.state.impl.RollbackingState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class RollbackTxAction implements TxAction {

    private static final Log LOG = LogFactory.getLog(RollbackTxAction.class);

    @Override
    public void handle(Object... paras) throws Exception {

        TcState tcState = null;

        try{
            tcState = getStateObject();
            // Any other stored state returns here without change.
            if(!(tcState instanceof PreparingState) && !(tcState instanceof RollbackFailedState) && !(tcState instanceof RollbackingState)){
                return;
            }

            /**
             * EC类型事务回滚检查是否存在本地事务预写日志，如存在异常抛出，不往下执行
             * 不存在继续执行回滚操作，将事务状态置为回滚中
             */
            if (DtxType.EC.getCode() == ((UpdateTxAdapter) tcState).getTxType()) {
                if(isExistDtxLocalLog()){
                    // This exception is caught below, which marks the transaction ROLLBACK_FAILED
                    // and rethrows it wrapped in TxRollbackFailException. The cast above depends
                    // on the state object being an UpdateTxAdapter.
                    throw new TxRollbackFailException();
                }
            }

            boolean isUpdate = tcState.updateTx(GlobalTxStatus.ROLLBACKING);
            // Rollbacking passes even when the status update returns false, so a retry resumes an
            // interrupted rollback.
            if (isUpdate || tcState instanceof RollbackingState) {
                // preparing -> rollbacking
                if (TcContext.get().isAsyncRollback()) {
                    // In async mode handle returns at once, and the outcome shows only in the
                    // stored status and the logs.
                    ActionAsyncServiceImpl.asyncExecute(() -> rollback());
                    return;
                }
                rollback();
            }

        }catch (Exception e){

            if (tcState != null) {
                tcState.updateTx(GlobalTxStatus.ROLLBACK_FAILED);
            }

            LOG.error("tx rollback err -- xid: " + TcContext.get().getXid(), e);
            throw new TxRollbackFailException(e);
        }

    }

    private void rollback() throws Exception {

        TcState tcState = null;

        try {
            tcState = getStateObject();

            // rollbacking -> rollbacked
            if(tcState instanceof RollbackingState){
                tcState.rollback();
                tcState.updateTx(GlobalTxStatus.ROLLBACKED);
                tcState.deleteBusinessInfo();

                LOG.info("TccMonitorLog | " + TcContext.get().getXid() + " | tx rollback");
            }

        } catch (Exception e) {

            if (tcState != null) {
                tcState.updateTx(GlobalTxStatus.ROLLBACK_FAILED);
            }

            // Unlike handle, failures here are recorded as ROLLBACK_FAILED and logged but not
            // rethrown, so a caller that runs rollback inline returns normally.
            LOG.error("tx rollback err -- xid: " + TcContext.get().getXid(), e);
        }

    }

    /**
     * 判断是否存在本地事务预写日志
     *
     * @throws NoDbRouteException 未查到数据库路由时
     */
    private boolean isExistDtxLocalLog() throws NoDbRouteException{
        // The route key comes from the scenes row joined through fscenes_tx_id. A missing or empty
        // key raises NoDbRouteException. Otherwise the number of local log rows for this xid on
        // that route decides the result; for example, 0 rows gives false, and the rollback may go
        // ahead.
        String sql = "SELECT s.froutekey FROM t_cbs_dtx_transaction d INNER JOIN t_cbs_dtx_tx_scenes s ON d.fscenes_tx_id = s.fid WHERE d.fxid = ?";
        long count = 0;
        String dbRouteStr = DB.query(DBRoute.base, sql, new Object[]{TcContext.get().getXid()},
                resultSet -> {
                    if (resultSet.next()) {
                        return resultSet.getString(1);
                    }
                    return null;
                });
        if(StringUtils.isEmpty(dbRouteStr)){
            LOG.error("dbRouteStr is empty.");
            throw new NoDbRouteException();
        }
        count = LocalTxDbHelper.localTxLogCount(DBRoute.of(dbRouteStr), TcContext.get().getXid());

        return count > 0;
    }

}
