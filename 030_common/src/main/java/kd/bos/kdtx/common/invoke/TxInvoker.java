/*
 * Drives coordinator-side calls (begin, branch registration, branch report, commit and rollback)
 * through the DtxTxDispatchService of the transaction app. Begin, commit and rollback take their
 * inputs from the thread's DtxContext; only registration and report read DtxParas. Failures retry
 * as in the branch invoker, but known coordinator exceptions end early: commit or rollback
 * failures return null, begin failures are rethrown unchanged, and registration failures are
 * wrapped. A successful call returns null.
 */
package kd.bos.kdtx.common.invoke;

import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.AppInfo;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.exception.BranchRegisterException;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.exception.TxBeginException;
import kd.bos.kdtx.common.exception.TxCommitFailException;
import kd.bos.kdtx.common.exception.TxRollbackFailException;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.util.JSONUtils;

/**
 * @description TCC的事务调用器
 * 
 */
public class TxInvoker extends DtxInvoker {

	/**
	 * 构造方法，设置本次调用的调用类型为TX事务调用类型
	 * 
	 * @param invokeType
	 */
	public TxInvoker(InvokeType invokeType, long retryTimes) {
		// Only types accepted by InvokeType.isTxType are allowed.
		this.assertTxInvokeType(invokeType);
		this.invokeType = invokeType;
		this.retryTimes = retryTimes;
	}

	@Override
	public Object doInvoke(DtxParas dtxParas) throws Exception {
		// Only registration rejects a null DtxParas here.
		assertTCCParasNull(dtxParas);

		ExceptionLogger.info(TxInvoker.class, ("TCC ready to invoke " + invokeType));

		long retry = retryTimes;
		Exception cause = null;

		while (true) {
			try {
				// 服务仓库查找事务服务组织服务
				DtxTxDispatchService dtxTxDispatchService = serviceLookup(AppInfo.APP_ID.getName());
				// A fresh parameter object is built on each attempt, so a retry starts with no
				// fields carried over.
				BranchActionParam branchActionParam = new BranchActionParam();

				// 进行相应的调用
				switch (invokeType) {
				// Begin takes its code, type and business ids from DtxContext, not from dtxParas.
				case TX_BEGIN:
					// 传输事务开始的信息
					TxBusinessInfo txBusinessInfo = new TxBusinessInfo(DtxContext.getBusinessIds(),
							DtxContext.getBusinessType());
					// begin
					dtxTxDispatchService.begin(DtxContext.getTxCode(), DtxContext.getTxType(), txBusinessInfo);
					break;
				case BRANCH_REGISTER:
					branchActionParam.setResource(dtxParas.getResource());
					// The whole DtxParas is serialized into the paras string by
					// JsonUtils.getParasStr.
					branchActionParam.setParas(JsonUtils.getParasStr(dtxParas));
					branchActionParam.setTxCode(DtxContext.getTxCode());
					branchActionParam.setBranchCode(DtxContext.getBranchCode());
					branchActionParam.setSeq(dtxParas.getSeq());
					branchActionParam.setBizId(dtxParas.getBizId());
					// register the branch
					dtxTxDispatchService.branchRegister(branchActionParam);
					break;
				case BRANCH_REPORT:
					// A failed report is only logged as a warning and never reaches the retry
					// loop, so the caller's business call is not failed by it.
					try {
						// A report sets only the prepare result and exception; resource, codes and
						// seq stay unset.
						branchActionParam.setBranchPrepareRet(dtxParas.getPrepareRet());
						branchActionParam.setBranchPrepareException(dtxParas.getPrepareException());
						dtxTxDispatchService.branchReport(branchActionParam);
					} catch (Exception e) {
						// 如果分支事务report失败，则不影响正常业务的执行，打印warn日志
						ExceptionLogger.warn(TxInvoker.class, "Kdtx -- branch report fail! branchId: "
								+ " " + RequestContext.get().getTccBranchId() + " param: " + JSONUtils.toString(branchActionParam));
					}
					break;
				case TX_COMMIT:
					// 提交
					dtxTxDispatchService.commit(DtxContext.getAsyncCommit());
					break;
				case TX_ROLLBACK:
					// 回滚
					dtxTxDispatchService.rollback(DtxContext.getAsyncRollback());
					break;
				}// switch
				break;
			} catch (Exception e) {
				ExceptionLogger.error(TxInvoker.class, "TCC invoke " + invokeType + " exception -- "
						+ "exception message: " + e.getMessage() + " tccParas" + JSONUtils.toString(dtxParas) + " xid: "
						+ RequestContext.get().getTccTransactionId() + " ready to retry..", e);

				// 已知异常，直接返回或抛出
				if (e.getCause() instanceof TxCommitFailException
						|| e.getCause() instanceof TxRollbackFailException) {
					// When a commit or rollback failure is the cause, the call ends with null,
					// with no retry and no exception.
					return null;
				} else if (e.getCause() instanceof TxBeginException || e instanceof TxBeginException) {
					// Begin failures, whether direct or as the cause, are rethrown as they are.
					throw e;
				} else if (e.getCause() instanceof BranchRegisterException) {
					ExceptionLogger.error(TxInvoker.class, "Kdtx tx Branch Register Exception.", e);
					// Registration failures are wrapped and not retried.
					throw new KdtxException(e);
				}
				// Any other exception counts against the budget. With retryTimes 0, the first
				// failure makes retry -1 and ends the loop.
				cause = e;
				// 重试计数
				retry = retryCountDown(retry);

				if (retry >= 0) {
					continue;
				} else {
					break;
				}
			}
		}

		// Reached only after the budget is spent, given a non-negative starting count.
		if (retry < 0) {
			ExceptionLogger.error(TxInvoker.class, "Kdtx tx invoke " + invokeType + " retry ran out", cause);
			throw new KdtxException(cause);
		}
		return null;
	}

	/**
	 * Maps appId to its service app id, then looks up DtxTxDispatchService there. This runs on
	 * every attempt.
	 */
	private static DtxTxDispatchService serviceLookup(String appId) {

		String serviceAppId = ServiceLookup.getServiceAppId(appId);
		return ServiceLookup.lookup(DtxTxDispatchService.class, serviceAppId);
	}

	/**
	 * 断言当前调用器的调用类型为事务调用
	 */
	private void assertTxInvokeType(InvokeType invokeType) {
		if (!InvokeType.isTxType(invokeType)) {
			throw new KdtxException("invoke type invalid tccInvokeType: " + invokeType);
		}
	}

	/**
	 * 断言分支事务注册时tccParas不为空
	 */
	private void assertTCCParasNull(DtxParas dtxParas) {
		if (InvokeType.BRANCH_REGISTER == invokeType && dtxParas == null) {
			throw new KdtxException("tccParas can not be null when register a branch!");
		}
	}

}
