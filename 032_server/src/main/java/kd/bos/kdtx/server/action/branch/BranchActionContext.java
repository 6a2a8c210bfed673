/*
 * Picks a branch action for the given action type through ActionFactory, keeps it in a field and
 * runs it with the branch parameters.
 */
package kd.bos.kdtx.server.action.branch;

import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.action.tx.impl.BeginTxAction;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.factory.ActionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BranchActionContext {

    private static final Log LOG = LogFactory.getLog(BeginTxAction.class);

    private BranchAction branchAction;

    public void handle(ActionType actionType, BranchActionParam branchActionParam) throws Exception {
        // The chosen action stays in the field after handle, so getBranchAction returns the last
        // one resolved; the log line runs only when the action's handle returns without throwing.
        branchAction = ActionFactory.getBranchActionInstance(actionType);
        branchAction.handle(branchActionParam);
        LOG.info("TccMonitorLog | " + TcContext.get().getXid() + " | tx begin");
    }

    public BranchAction getBranchAction() {
        return branchAction;
    }

    public void setBranchAction(BranchAction branchAction) {
        this.branchAction = branchAction;
    }
}
