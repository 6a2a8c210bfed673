package kd.bos.kdtx.server.action.branch;

import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.action.BaseAction;

/**
 * A branch action of the coordinator (register, report) on the thread's TcContext.
 */
public interface BranchAction extends BaseAction {

    void handle(BranchActionParam branchActionParam) throws Exception;
}
