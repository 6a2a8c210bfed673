/*
 * Turns a stored status code into a new state object on each call: GlobalTxStatus.get resolves the
 * code, and an unresolvable code throws KdtxException. Six statuses get their own state class, and
 * every other status gets FinishedState, which only sets its name and status and takes all its
 * behaviour from BaseTcAdapter.
 */
package kd.bos.kdtx.server.factory;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.server.state.BaseTcState;
import kd.bos.kdtx.server.state.adapter.BaseTcAdapter;
import kd.bos.kdtx.server.state.impl.CommitFailedState;
import kd.bos.kdtx.server.state.impl.CommittingState;
import kd.bos.kdtx.server.state.impl.NotFoundState;
import kd.bos.kdtx.server.state.impl.PreparingState;
import kd.bos.kdtx.server.state.impl.RollbackFailedState;
import kd.bos.kdtx.server.state.impl.RollbackingState;

/**
 * The state object of a stored global transaction status; a finished transaction (committed,
 * rolled back) gets a state that refuses every step.
 */
public class StateFactory {

    public static BaseTcState getInstance(int status) {
        GlobalTxStatus txStatus = GlobalTxStatus.get(status);
        // Reporting the raw value here matters: switching on a null enum would throw a bare
        // NullPointerException instead.
        if (txStatus == null) {
            throw new KdtxException("unknown transaction status: " + status);
        }
        switch (txStatus) {
            case NOT_FOUND:
                return new NotFoundState();
            case PREPARING:
                return new PreparingState();
            case COMMITTING:
                return new CommittingState();
            case ROLLBACKING:
                return new RollbackingState();
            case COMMIT_FAILED:
                return new CommitFailedState();
            case ROLLBACK_FAILED:
                return new RollbackFailedState();
            // Any GlobalTxStatus constant not listed above lands here, committed and rolled back
            // included.
            default:
                return new FinishedState(txStatus);
        }
    }

    /**
     * Committed or rolled back: nothing more may happen.
     */
    private static class FinishedState extends BaseTcAdapter {

        /**
         * Fills the inherited name and state fields from the given status, as the named state
         * classes do in their constructors.
         */
        FinishedState(GlobalTxStatus txStatus) {
            name = txStatus.getName();
            state = txStatus;
        }
    }
}
