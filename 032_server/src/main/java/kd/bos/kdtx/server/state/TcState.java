package kd.bos.kdtx.server.state;

import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.GlobalTxStatus;

/**
 * @Description: 全局事务状态接口
 */
public interface TcState {

    /**
     * 全局事务提交
     */
    void commit() throws Exception;

    /**
     * 全局事务回滚
     */
    void rollback() throws Exception;

    /**
     * 保存事务
     */
    void saveTx() throws Exception;

    /**
     * 更新事务状态
     */
    boolean updateTx( GlobalTxStatus expect) throws Exception;

    /**
     * 分支事务注册
     */
    void registerBranch() throws Exception;

    /**
     * 更改分支事务状态
     *
     * @param branchId     branch主键id
     * @param toStatus    更新后
     * @param fromStatus  待更新的状态
     */
    boolean updateBranch(long branchId, BranchStatus toStatus, BranchStatus[] fromStatus) throws Exception;

    /**
     * 删除业务标识
     *
     * @return true 则成功, false 表示失败
     */
    boolean deleteBusinessInfo() throws Exception;

}
