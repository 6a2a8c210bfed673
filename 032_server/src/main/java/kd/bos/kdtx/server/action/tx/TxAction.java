package kd.bos.kdtx.server.action.tx;

import kd.bos.kdtx.server.action.BaseAction;

/**
 * A global transaction action of the coordinator (begin, commit, rollback) on the thread's TcContext.
 */
public interface TxAction extends BaseAction {

    void handle(Object... paras) throws Exception;
}
