package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.adapter.UpdateTxAdapter;

/**
 * 回滚失败。只允许更新事务状态（重试时转为回滚中）
 */
public class RollbackFailedState extends UpdateTxAdapter {

    /**
     * Apart from its name and status, this state behaves exactly as UpdateTxAdapter defines.
     */
    public RollbackFailedState() {
        name = GlobalTxStatus.ROLLBACK_FAILED.getName();
        state = GlobalTxStatus.ROLLBACK_FAILED;
    }
}
