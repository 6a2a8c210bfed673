/*
 * Runs one participant-side step (prepare, commit or rollback) by finding the participant app's
 * dispatch service and forwarding the resource, parameter type and parameter taken from DtxParas.
 * Failed attempts are retried up to the configured count. A NoRetryException found two causes deep
 * aborts at once. Only branch commit produces a result; the other steps return null.
 */
package kd.bos.kdtx.common.invoke;

import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.exception.NoRetryException;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.util.JSONUtils;

/**
 * @description 本地服务事务调用器
 */
public class BranchInvoker extends DtxInvoker {

	/**
	 * 分支事务调用器的构造方法
	 * 
	 * @param invokerType
	 */
	public BranchInvoker(InvokeType invokerType, long retryTimes) {
		// Any type that InvokeType.isBranchType refuses is rejected before the fields are set.
		this.assertBranchInvokeType(invokerType);
		this.invokeType = invokerType;
		this.retryTimes = retryTimes;
	}

	@Override
	public Object doInvoke(DtxParas dtxParas) throws Exception {
		assertTCCParasNull(dtxParas);

		ExceptionLogger.info(BranchInvoker.class, ("Kdtx ready to invoke " + invokeType));

		long retry = retryTimes;
		String cloudId = dtxParas.getCloudId();
		String appId = dtxParas.getAppId();
		String resource = dtxParas.getResource();
		String paramType = dtxParas.getParamType();
		String param = dtxParas.getParam();
		Exception cause = null;
		// 错误重试
		Object result = null;
		// Attempts total retryTimes + 1. With retryTimes 2, three failures take retry to 1, 0 and
		// then -1, and the third failure leaves the loop.
		while (true) {
			try {
				// 获取本地扩展服务
				DtxBranchDispatchService dtxBranchDispatchService = branchServiceLookup(appId);
				// Builds the participant's factory class name; for example, cloudId "fi" and appId
				// "gl" give kd.fi.gl.servicehelper.ServiceFactory.
				String factory = (String.format("kd.%s.%s.servicehelper.ServiceFactory",
						new Object[] { cloudId, appId }));
				// 进行相应的调用
				switch (invokeType) {
				case PREPARE:
					dtxBranchDispatchService.prepare(factory, resource, paramType, param);
					break;
				case BRANCH_COMMIT:
					// Passes the previous step's return value along. This is the only case that
					// sets result.
					result = dtxBranchDispatchService.commit(factory, resource, paramType, param,
							dtxParas.getLastReturn());
					break;
				case BRANCH_ROLLBACK:
					dtxBranchDispatchService.rollback(factory, resource, paramType, param);
					break;
				}// switch
				break;
			} catch (Exception e) {
				// 无需重试的异常类型
				if (e.getCause() != null && e.getCause().getCause() != null
						&& (e.getCause().getCause() instanceof NoRetryException)) {
					// This failure skips the retry count and surfaces at once, wrapped in
					// KdtxException.
					ExceptionLogger.error(BranchInvoker.class, "Kdtx branch invoke TCCNoRetryException", e);
					throw new KdtxException(e);
				}

				ExceptionLogger.error(BranchInvoker.class, ("Kdtx invoke " + invokeType + " exception -- "
						+ "exception message: " + e.getMessage() + " tccParas" + JSONUtils.toString(dtxParas) + " xid: "
						+ RequestContext.get().getTccTransactionId() + " ready to retry.."), e);
				// Kept so the final KdtxException carries the last failure seen.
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
		// 重试次数耗尽，调用失败
		// 无论是否有返回值，只要执行失败就不应该返回
		if (retry < 0) {
			// A success breaks out with retry still at or above zero when the count starts
			// non-negative, so this line is reached only once attempts run out.
			ExceptionLogger.error(BranchInvoker.class, ("Kdtx branch invoke " + invokeType + " retry ran out"), cause);
			throw new KdtxException(cause);
		}// retry
		return result;

	}

	/**
	 * Maps appId to its service app id, then looks up DtxBranchDispatchService there.
	 */
	private static DtxBranchDispatchService branchServiceLookup(String appId) {

		String serviceAppId = ServiceLookup.getServiceAppId(appId);
		return ServiceLookup.lookup(DtxBranchDispatchService.class, serviceAppId);
	}

	/**
	 * 断言当前调用器的调用类型为分支事务调用
	 */
	private void assertBranchInvokeType(InvokeType invokeType) {
		if (!InvokeType.isBranchType(invokeType)) {
			throw new KdtxException("invoke type invalid tccInvokerType: " + invokeType);
		}
	}

	/**
	 * 断言tccParas不为空
	 */
	private void assertTCCParasNull(DtxParas dtxParas) {
		if (dtxParas == null) {
			throw new KdtxException("tccParas can not be null !");
		}
	}

}
