/*
 * Implements each transaction-manager call by running the TCC invoker for the matching InvokeType;
 * the transaction-level calls pass null, while branch registration passes the branch paras.
 */
package kd.bos.kdtx.sdk.tm.impl;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.invoke.factory.InvokerFactory;
import kd.bos.kdtx.sdk.tm.TransactionManager;

public class KdtxTransactionManager implements TransactionManager {
    @Override
    public void begin() throws Exception {
        InvokerFactory.getTCCInvoker(InvokeType.TX_BEGIN).doInvoke(null);
    }

    @Override
    public void branchRegister(DtxParas tccParas) throws Exception {
        // A fresh branch id is stored on the request context before the register invoker runs, so
        // it is in place for that call and for TCCSession's failure log, which reads it back.
        String branchId = Long.toString(ID.genLongId());
        RequestContext.get().setTccBranchId(branchId);
        InvokerFactory.getTCCInvoker(InvokeType.BRANCH_REGISTER).doInvoke(tccParas);
    }

    @Override
    public void txCommit() throws Exception {
        InvokerFactory.getTCCInvoker(InvokeType.TX_COMMIT).doInvoke(null);
    }

    @Override
    public void txRollback() throws Exception {
        InvokerFactory.getTCCInvoker(InvokeType.TX_ROLLBACK).doInvoke(null);
    }
}
