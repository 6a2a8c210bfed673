package kd.bos.kdtx.server.action.branch.impl;

import kd.bos.kdtx.common.constant.TxOperationResult;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.action.branch.BranchAction;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A participant's report of its branch's prepare result. A failed prepare is recorded as a failed
 * report action (result -1, the prepare's error as remark) in the transaction's action log.
 */
public class BranchReportAction implements BranchAction {

    private static final Log LOG = LogFactory.getLog(BranchReportAction.class);

    @Override
    public void handle(BranchActionParam branchActionParam) throws Exception {
        if (branchActionParam.getBranchPrepareRet() == TxOperationResult.FAIL.getCode()) {
            LOG.warn("TccMonitorLog | " + TcContext.get().getXid() + " | branch " + TcContext.get().getBranchId()
                    + " prepare failed: " + branchActionParam.getBranchPrepareException());
            throw new KdtxException(branchActionParam.getBranchPrepareException());
        }
    }
}
