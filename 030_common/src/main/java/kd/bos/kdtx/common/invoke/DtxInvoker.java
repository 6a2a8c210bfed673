/*
 * Base for the transaction invokers: it holds the call type and retry budget set by subclass
 * constructors, plus the shared countdown step.
 */
package kd.bos.kdtx.common.invoke;

import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.exception.ExceptionLogger;

/**
 * @description 事务调用器原型
 */
public abstract class DtxInvoker {

	/**
	 * TCC事务调用转发
	 * 
	 * @param tccParas
	 * @return
	 */
	abstract public Object doInvoke(DtxParas tccParas) throws Exception;

	/**
	 * 事务调用类型
	 */
	protected InvokeType invokeType;

	/**
	 * 错误重试次数
	 */
	protected long retryTimes;

	/**
	 * 重试计数减一
	 * 
	 * @param retry
	 *            剩余的重试次数
	 * @return
	 */
	protected long retryCountDown(long retry) {
		// Logs the count before decrementing. Callers keep retrying while the returned value stays
		// at zero or above.
		ExceptionLogger.info(BranchInvoker.class, ("Kdtx invoke " + invokeType + " retry -- " + "retry count: " + retry));
		return --retry;
	}

}
