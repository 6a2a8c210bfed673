package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.adapter.UpdateTxAdapter;

/**
 * 提交失败。只允许更新事务状态（重试时转为提交中）
 */
public class CommitFailedState extends UpdateTxAdapter {

    /**
     * All behaviour comes from UpdateTxAdapter; this constructor only names the state
     * COMMIT_FAILED.
     */
    public CommitFailedState() {
        name = GlobalTxStatus.COMMIT_FAILED.getName();
        state = GlobalTxStatus.COMMIT_FAILED;
    }
}
