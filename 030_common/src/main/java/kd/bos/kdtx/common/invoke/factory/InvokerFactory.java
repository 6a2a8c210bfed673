/*
 * Picks the invoker for a call type. Coordinator-side types get a TxInvoker and participant-side
 * types a BranchInvoker, each with its retry count from DtxConfig.getRetriesByType.
 */
package kd.bos.kdtx.common.invoke.factory;

import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.BranchInvoker;
import kd.bos.kdtx.common.invoke.DtxInvoker;
import kd.bos.kdtx.common.invoke.TxInvoker;

/**
 * 
 * @description TCCInvoker工厂类
 * 
 */
public class InvokerFactory {

	/**
	 * 得到一个TCC调用对象
	 * 
	 * @param invokeType
	 * @return
	 */
	public static DtxInvoker getTCCInvoker(InvokeType invokeType) {

		// Validates the type before the switch.
		InvokeType.assertInvokeType(invokeType);

		switch (invokeType) {
		case TX_BEGIN:
		case BRANCH_REGISTER:
		case BRANCH_REPORT:
		case TX_COMMIT:
		case TX_ROLLBACK:
			return new TxInvoker(invokeType, DtxConfig.getRetriesByType(invokeType));
		case PREPARE:
		case BRANCH_COMMIT:
		case BRANCH_ROLLBACK:
		case MANUAL_COMPENSATE:
			return new BranchInvoker(invokeType, DtxConfig.getRetriesByType(invokeType));
		}

		// Reached only for a type that no case lists.
		throw new KdtxException("invokeType invalid: " + ("invokeType") + invokeType);
	}

}
