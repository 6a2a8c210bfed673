/*
 * Commits a global transaction. handle checks the stored state, moves it to COMMITTING, then runs
 * commit either inline or on the async pool. commit reloads the state, asks it to commit, records
 * COMMITTED and deletes the business info. Either stage marks COMMIT_FAILED on an exception and
 * rethrows it as TxCommitFailException.
 */
package kd.bos.kdtx.server.action.tx.impl;

import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.exception.TxCommitFailException;
import kd.bos.kdtx.server.action.tx.TxAction;
import kd.bos.kdtx.server.async.ActionAsyncServiceImpl;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.state.TcState;
import kd.bos.kdtx.server.state.impl.CommitFailedState;
import kd.bos.kdtx.server.state.impl.CommittingState;
import kd.bos.kdtx.server.state.impl.PreparingState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CommitTxAction implements TxAction {

    private static final Log LOG = LogFactory.getLog(CommitTxAction.class);

    @Override
    public void handle(Object... paras) throws Exception {

        TcState tcState = null;

        try {
            tcState = getStateObject();

            // Goes on only for a first attempt in Preparing, or on a retry in CommitFailed,
            // Committing, or Preparing with the EC type. For example, a retry of a non-EC
            // Preparing transaction returns here doing nothing.
            if (!((tcState instanceof PreparingState && !TcContext.get().isRetry())
                    || ((tcState instanceof CommitFailedState
                    || tcState instanceof CommittingState
                    || ((tcState instanceof PreparingState) && (String.valueOf(DtxType.EC.getCode()).equals(TcContext.get().getTxType()))))
                    && TcContext.get().isRetry()))) {
                return;
            }

            boolean isUpdate = tcState.updateTx(GlobalTxStatus.COMMITTING);
            // Committing passes even when the status update returns false, so a retry resumes an
            // interrupted commit.
            if (isUpdate || (tcState instanceof CommittingState)) {

                if (TcContext.get().isAsyncCommit()) {
                    // In async mode handle returns at once, and failures inside commit reach only
                    // the pool's logger and the stored status.
                    ActionAsyncServiceImpl.asyncExecute(() -> commit());
                    return;
                }
                commit();
            }

        } catch (Exception e) {

            if (tcState != null) {
                tcState.updateTx(GlobalTxStatus.COMMIT_FAILED);
            }

            LOG.error("tx commit err -- xid: " + TcContext.get().getXid(), e);
            throw new TxCommitFailException(e);
        }
    }

    private void commit() throws Exception {

        TcState tcState = null;

        try {
            // The state is read again so that commit acts on the status stored after the update,
            // also when it runs on a pool thread.
            tcState = getStateObject();

            tcState.commit();

            tcState.updateTx(GlobalTxStatus.COMMITTED);

            tcState.deleteBusinessInfo();

            LOG.info("TccMonitorLog | " + TcContext.get().getXid() + " | tx commit");

        } catch (Exception e) {

            if (tcState != null) {
                tcState.updateTx(GlobalTxStatus.COMMIT_FAILED);
            }

            LOG.error("tx commit err -- xid: " + TcContext.get().getXid(), e);
            throw new TxCommitFailException(e);
        }

    }

}
