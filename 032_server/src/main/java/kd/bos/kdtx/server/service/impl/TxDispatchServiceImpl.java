/*
 * Serves as the client-facing dispatch service for distributed transactions. begin, commit,
 * rollback, branchRegister and branchReport delegate to one TransCoordinatorServiceImpl, and each
 * clears TcContext in a finally block. That way context set up for one call is not left in place
 * for the next. The remaining methods pass query and maintenance requests straight to
 * CompensateService and return its result unchanged.
 */
package kd.bos.kdtx.server.service.impl;

import java.util.List;

import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.entity.TxMcpInfo;
import kd.bos.kdtx.common.entity.TxRetryInfo;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.param.ListTxInfoParam;
import kd.bos.kdtx.common.param.ListTxLogParam;
import kd.bos.kdtx.common.param.TxActionParam;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.server.compensate.CompensateService;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.service.TransCoordinatorService;

/**
 * @Description: 调用tcc服务端接口实现
 */
public class TxDispatchServiceImpl implements DtxTxDispatchService {

    /**
     * Obtained once per instance through the static getter.
     */
    private final CompensateService compensateService = CompensateService.getCompensateService();

    /**
     * One shared coordinator instance is enough because that class has no fields.
     */
    private final TransCoordinatorService transCoordinatorServiceImpl = new TransCoordinatorServiceImpl();

    public void begin(String code, String txType, TxBusinessInfo txBusinessInfo) throws Exception {
        TxActionParam param = new TxActionParam();
        param.setTxCode(code);
        param.setTxType(txType);
        param.setTxBusinessInfo(txBusinessInfo);
        // TX_BEGIN makes setContext skip the xid lookup, since no transaction exists yet.
        invokeHandleTx(ActionType.TX_BEGIN, param);
    }

    public void commit(boolean async) throws Exception {
        // Commit takes no param, so the async flag goes into TcContext first; setContext only adds
        // fields, so the flag is still there when the action runs.
        TcContext.getOrCreate().setAsyncCommit(async);
        invokeHandleTx(ActionType.TX_COMMIT);
    }

    public void rollback(boolean async) throws Exception {
        // Same pattern as commit: the async rollback flag must be in TcContext before the action
        // runs.
        TcContext.getOrCreate().setAsyncRollback(async);
        invokeHandleTx(ActionType.TX_ROLLBACK);
    }

    private void invokeHandleTx(ActionType actionType) throws Exception {
       // Passing null is allowed because proxyHandleTx only reads param after a null check.
       invokeHandleTx(actionType,null);
    }

    private void invokeHandleTx(ActionType actionType, TxActionParam param) throws Exception {
        try {
            transCoordinatorServiceImpl.proxyHandleTx(actionType, param);
        } finally {
            // 清除上下文
            TcContext.remove();
        }
    }

    /**
     * 链接事务分支
     *
     * */
    public void branchRegister(BranchActionParam param) throws Exception {
      try{
          // Clears the context in finally for the same reason as invokeHandleTx.
          transCoordinatorServiceImpl.proxyHandleBranch(ActionType.BRANCH_REGISTER, param);
      }finally {
          // 清除上下文
          TcContext.remove();
      }
    }

    /**
     * 事务分支上报状态
     *
     * */
    public void branchReport(BranchActionParam param) throws Exception {
        try{
            transCoordinatorServiceImpl.proxyHandleBranch(ActionType.BRANCH_REPORT, param);
        }finally {
            // 清除上下文
            TcContext.remove();
        }
    }


    /**
     * 手动重试
     */
    public CompensateResponse manuallyRetry(List<String> xids) {
        // Passes the xid list through unchanged; filtering and retry logic live in
        // CompensateService.
        return compensateService.manuallyRetry(xids);
    }


    public CompensateResponse prepareTimeoutRollback(List<String> xids) {
        return compensateService.prepareTimeoutRollback(xids);
    }

    /**
     * 事务列表
     */
    public List<TxRetryInfo> listTxInfoDataSet(ListTxInfoParam listTxInfoParam) {
        return compensateService.listTxInfoDataSet(listTxInfoParam);
    }

    /**
     * 事务日志
     */
    public List<TxLogInfo> listTxLog(ListTxLogParam listTxLogParam) {
        return compensateService.listTxLog(listTxLogParam);
    }

    /**
     * 查询场景信息列表
     */
    public List<TxSceneInfo> queryTxSceneInfo() {
        return compensateService.queryTxSceneInfo();
    }

    /**
     * 新增及编辑场景信息
     */
    public void insertOrUpdateTxSceneInfo(TxSceneInfo txSceneInfo) {
        compensateService.insertOrUpdateTxSceneInfo(txSceneInfo);
    }

    /**
     * 根据场景id获取场景信息
     */
    public TxSceneInfo getTxSceneInfoById(String id) {
        return compensateService.getTxSceneInfoById(id);
    }

    /**
     * 获取埋点列表
     */
    public List<TxMcpInfo> getTxMcpInfoByApp(String tx_sceneid) {
        // The scene id is forwarded as given to queryTxMcpInfo.
        return compensateService.queryTxMcpInfo(tx_sceneid);
    }

    public void updateTxMcpInfo(TxMcpInfo txMcpInfo, int type) {
        // type is passed through unchanged; its meaning is defined by CompensateService.
        compensateService.updateTxMcpInfo(txMcpInfo, type);
    }

    /**
     * 查询业务标识
     */
    public TxBusinessInfo queryTxBusinessInfo(String businessType, List<String> businessIds) {
        return compensateService.queryBusinessInfo(businessType, businessIds);
    }
}
