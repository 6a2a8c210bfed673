package kd.bos.kdtx.server.action.tx;

import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.server.factory.ActionFactory;

/**
 * Runs the global transaction action of the given type.
 */
public class TxActionContext {

    public void handle(ActionType actionType) throws Exception {
        ActionFactory.getTxActionInstance(actionType).handle();
    }
}
