/*
 * Drives the rollback of every branch of a global transaction that is in the rolling-back state.
 * rollback selects the branches still preparing, rolling back or failed on rollback, and moves
 * each to ROLLBACKING. For TCC transactions it replays each branch's stored parameters through the
 * TCC rollback invoker. Every attempt is bracketed by an action-log row that is opened before the
 * call and closed with the outcome. A failing branch does not stop the loop; the failures are
 * gathered and raised together once all branches have been tried.
 */
package kd.bos.kdtx.server.state.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.entity.TxBranchInfo;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.factory.InvokerFactory;
import kd.bos.kdtx.server.log.TCCDBLogger;
import kd.bos.kdtx.server.state.adapter.UpdateBranchAdapter;

/**
 * 回滚中。负责回滚分支事务
 */
public class RollbackingState extends UpdateBranchAdapter {

    /**
     * Sets the status this state reports, so the state machine can match it against
     * GlobalTxStatus.ROLLBACKING.
     */
    public RollbackingState() {
        this.name = GlobalTxStatus.ROLLBACKING.getName();
        this.state = GlobalTxStatus.ROLLBACKING;
    }

    @Override
    public void rollback() throws Exception {
        // shouldFail and failBranchIds collect failures across the loop, so one bad branch neither
        // hides nor blocks the rest.
        boolean shouldFail = false;
        List<Long> failBranchIds = new ArrayList<>(4);
        BranchStatus[] prrStatus = new BranchStatus[] { BranchStatus.PREPARING, BranchStatus.ROLLBACK_FAILED, BranchStatus.ROLLBACKING };
        BranchStatus[] rollbackingStatus = new BranchStatus[] { BranchStatus.ROLLBACKING };
        // ROLLBACK_FAILED and ROLLBACKING are selected as well as PREPARING, so a retry run picks
        // up branches a previous attempt left unfinished.
        List<TxBranchInfo> txBranchInfos = queryBranches(BranchStatus.PREPARING, BranchStatus.ROLLBACK_FAILED, BranchStatus.ROLLBACKING);
        for (TxBranchInfo txBranchInfo : txBranchInfos) {
            long sid = txBranchInfo.getId();
            // Moves the branch to ROLLBACKING, passing the same three statuses it was selected by.
            updateBranch(sid, BranchStatus.ROLLBACKING, prrStatus);
            // The log row is inserted before the invocation so there is a record even if the call
            // fails; its id is needed to close the row in finally.
            long logId = TCCDBLogger.insertActionLog(ActionType.BRANCH_ROLLBACK, Long.toString(txBranchInfo.getBranchId()));
            String remark = null;
            int result = 0;
            try {
                // Only TCC transactions call a branch rollback; for other transaction types result
                // still becomes 1, so the branch is simply marked rolled back.
                if (DtxType.TCC.getCode() == getTxType()) {
                    invoke(txBranchInfo.getParas());
                }
                result = 1;
            } catch (Exception e) {
                result = -1;
                remark = e.getMessage();
                // This update passes only ROLLBACKING, the status the branch was just moved to.
                updateBranch(sid, BranchStatus.ROLLBACK_FAILED, rollbackingStatus);
                shouldFail = true;
                failBranchIds.add(txBranchInfo.getBranchId());
                ExceptionLogger.error(RollbackingState.class, "branch rollback! xid: " + txBranchInfo.getXid() + " branchId: " + txBranchInfo.getBranchId(), e);
            } finally {
                // result is 1 on success, -1 on exception, and stays 0 only if something other
                // than an Exception escapes; remark carries the error message or null.
                TCCDBLogger.updateActionLog(logId, ActionType.BRANCH_ROLLBACK, result, remark);
            }
            // the branch is marked as rolled back only after the action log is written
            if (result == 1) {
                updateBranch(sid, BranchStatus.ROLLBACKED, rollbackingStatus);
            }
        }
        // Thrown only after all branches are tried, e.g. failures on branches 11 and 12 give "Fail
        // branch id: [11, 12]".
        if (shouldFail) {
            throw new KdtxException("branch rollback failed! Fail branch id: " + failBranchIds.toString());
        }
    }

    /**
     * paras is the branch's JSON payload; Jackson maps it onto DtxParas, and a malformed payload
     * throws here, which rollback counts as a failed branch.
     */
    private void invoke(String paras) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        DtxParas tccParas = objectMapper.readValue(paras, DtxParas.class);
        InvokerFactory.getTCCInvoker(InvokeType.BRANCH_ROLLBACK).doInvoke(tccParas);
    }

}
