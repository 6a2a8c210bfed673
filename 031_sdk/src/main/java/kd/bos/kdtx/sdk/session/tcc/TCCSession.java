/*
 * Registers a TCC branch with the transaction manager and calls its prepare step, reporting any
 * failure before rethrowing it. The constructor fixes the session type to TCC, and commit goes to
 * the manager's txCommit. Every doTry overload funnels into the five-argument one, passing null
 * for an omitted param or branch scene code. Each call needs an existing distributed transaction
 * on the session.
 */
package kd.bos.kdtx.sdk.session.tcc;

import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.constant.TxOperationResult;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.invoke.factory.InvokerFactory;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.sdk.session.AbstractSession;
import kd.bos.util.JSONUtils;

/**
 * TCC 事务
 */
public class TCCSession extends AbstractSession {

    public TCCSession() {
        this.setDtxType(DtxType.TCC);
    }

    @Override
    protected void doCommit() throws Exception {
            getTm().txCommit();

    }

    /**
     * 向事务分支注册资源
     * @param branchScenesCode  分支事务场景标识，可为null
     * @throws Exception
     */
    public void doTry(String cloudId, String appId, String serviceName, Param param, String branchScenesCode) throws Exception {
        assertDtxExist();
        DtxParas tccParas = new DtxParas();
        tccParas.setAppId(appId);
        tccParas.setCloudId(cloudId);
        tccParas.setResource(serviceName);
        // With no param, the paras carry neither a param type nor JSON, so the branch is
        // registered with only the resource and ids.
        if (param != null) {
            tccParas.setParamType(param.getClass().getName());
            tccParas.setParam(JsonUtils.getParasStr(param));
        }
        try {
            // The transaction and branch scene codes are put on DtxContext only for the register
            // and prepare calls, and the finally block removes them even when either call throws.
            DtxContext.setTxCode(this.getScenesCode());
            DtxContext.setBranchCode(branchScenesCode);
            this.getTm().branchRegister(tccParas);
            // 调用Cloud Prepare接口
            InvokerFactory.getTCCInvoker(InvokeType.PREPARE).doInvoke(tccParas);
        } catch (Exception e) {
            // Both register and prepare failures land here: the paras are marked failed with the
            // message and still sent as a branch report, then the original exception is rethrown
            // to the caller.
            tccParas.setPrepareRet(TxOperationResult.FAIL.getCode());
            tccParas.setPrepareException(e.getMessage());
            // 注册失败、也需要上报
            InvokerFactory.getTCCInvoker(InvokeType.BRANCH_REPORT).doInvoke(tccParas);
            ExceptionLogger.error(TCCSession.class, "prepare fail paras: " + JSONUtils.toString(tccParas) + " branchId: " + RequestContext.get().getTccBranchId(), e);
            throw e;
        } finally {
            DtxContext.remove();
        }
    }
    /**
     * 向事务分支注册资源
     * @throws Exception
     */
    public void doTry(String cloudId, String appId, String serviceName, Param param) throws Exception{
        this.doTry(cloudId, appId, serviceName, param, null);
    }

    /**
     * 向事务分支注册资源
     * @param branchScenesCode  分支事务场景标识，可为null
     * @throws Exception
     */
    public void doTry(String cloudId, String appId, String serviceName, String branchScenesCode) throws Exception{
        this.doTry(cloudId, appId, serviceName, null, branchScenesCode);
    }
    /**
     * 向事务分支注册资源
     * @throws Exception
     */
    public void doTry(String cloudId, String appId, String serviceName) throws Exception{
        this.doTry(cloudId, appId, serviceName, null, null);
    }

}
