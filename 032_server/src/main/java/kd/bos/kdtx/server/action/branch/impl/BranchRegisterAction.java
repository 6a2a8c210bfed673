/*
 * Registers a branch under the current global transaction. It copies the request's parameters,
 * resource, sequence and business id into the thread's TcContext, then loads the stored state
 * through getStateObject and asks it to register the branch. Any failure is logged and rethrown as
 * BranchRegisterException carrying the xid.
 */
package kd.bos.kdtx.server.action.branch.impl;

import kd.bos.kdtx.common.exception.BranchRegisterException;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.action.branch.BranchAction;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.state.TcState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BranchRegisterAction implements BranchAction {

    private static final Log LOG = LogFactory.getLog(BranchRegisterAction.class);

    @Override
    public void handle(BranchActionParam branchActionParam) throws Exception {
        // A branch id must already be on the context; without one, registration is refused before
        // anything is written to the context.
        if (TcContext.get().getBranchId() == null) {
            throw new BranchRegisterException("BranchRegisterAction err: rid can not be null -- xid: " + TcContext.get().getXid());
        }

        try {
            TcContext.getOrCreate().setParas(branchActionParam.getParas());
            TcContext.getOrCreate().setResource(branchActionParam.getResource());
            TcContext.getOrCreate().setContextBranchSeq(Long.toString(branchActionParam.getSeq()));
            // A null business id is stored as an empty string.
            TcContext.getOrCreate().setBizId(branchActionParam.getBizId()==null?"":branchActionParam.getBizId());

            TcState tcState = getStateObject();
            tcState.registerBranch();
            LOG.info("TccMonitorLog | " + TcContext.get().getXid() + " | tx service begin");

        } catch (Exception e) {
            LOG.error("BranchRegisterAction err. some error happened.", e);

            throw new BranchRegisterException("BranchRegisterAction err: some error happened. -- xid: " + TcContext.get().getXid() + " " + e.getMessage());
        }

    }

}
