/*
 * Runs coordinator actions for a global transaction or for one of its branches. proxyHandleTx and
 * proxyHandleBranch first fill TcContext through setContext, using the parameters and
 * RequestContext. They then call proxyHandle, which inserts an action log row, runs handleTx or
 * handleBranch, and records the outcome on that row. Every action except TX_BEGIN needs an xid.
 * The xid comes from TcContext or, failing that, from RequestContext, and must match a row in
 * t_cbs_dtx_transaction. Branch register and report also need a branch id in RequestContext.
 */
package kd.bos.kdtx.server.service.impl;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.param.TxActionParam;
import kd.bos.kdtx.server.action.branch.BranchActionContext;
import kd.bos.kdtx.server.action.tx.TxActionContext;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.log.TCCDBLogger;
import kd.bos.kdtx.server.service.TransCoordinatorService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * @description 事务管理服务proxy.
 */
public class TransCoordinatorServiceImpl implements TransCoordinatorService {

	@Override
	public void proxyHandleTx(ActionType actionType, TxActionParam param) throws Exception {
		String txCode = null;
		String txType = null;
		TxBusinessInfo txBusinessInfo = null;
		// param is null for commit and rollback; the three values then stay null and setContext
		// skips them.
		if (param != null) {
			txCode = param.getTxCode();
			txType = param.getTxType();
			txBusinessInfo = param.getTxBusinessInfo();
		}
		// setContext runs before proxyHandle, so a missing xid or branch id throws before any
		// action log row is inserted.
		setContext(actionType, txCode, null, txType, txBusinessInfo);
		proxyHandle(actionType, () -> handleTx(actionType, param));
	}

	@Override
	public void proxyHandleBranch(ActionType actionType, BranchActionParam param) throws Exception {
		// param must be non-null here; branch calls set no tx type or business info.
		setContext(actionType, param.getTxCode(), param.getBranchCode(), null, null);
		proxyHandle(actionType, () -> handleBranch(actionType, param));
	}
	@Override
	public void handleTx(ActionType actionType, TxActionParam param) throws Exception {
		ExceptionLogger.info(TransCoordinatorServiceImpl.class, "tcc server handle tx | xid: "+
				RequestContext.get().getTccTransactionId()+ " actionType: "+actionType.getName() +" param: "+JSONUtils.toString(param));
		assertActionTypeNotNull(actionType);
		TxActionContext txActionContext = new TxActionContext();
		txActionContext.handle(actionType);
	}
	@Override
	public void handleBranch(ActionType actionType, BranchActionParam param) throws Exception {
		assertActionTypeNotNull(actionType);
		BranchActionContext branchActionContext = new BranchActionContext();
		branchActionContext.handle(actionType, param);
	}

	/**
	 * Lets proxyHandle wrap either handler lambda while still allowing checked exceptions, which
	 * Runnable cannot throw.
	 */
	private interface TcHandler {
		void doHandle() throws Exception;
	}
	/**
	 * 记录操作日志并执行处理, 事务开始失败时清除xid
	 * */
	private void proxyHandle(ActionType actionType, TcHandler handler) throws Exception {
		// logId stays 0 if the action type check or the log insert throws, and the finally block
		// still passes that 0 to updateActionLog.
		long logId = 0L;
		int result = 0;
		String remark = null;
		try {
			assertActionTypeNotNull(actionType);
			logId = TCCDBLogger.insertActionLog(actionType);
			handler.doHandle();
			// result ends as 1 on success or -1 from the catch block, which is what the finally
			// block writes to the log.
			result = 1;
		} catch (Exception e) {
			result = -1;
			remark = e.getMessage();
			ExceptionLogger.error(TransCoordinatorServiceImpl.class, "TransCoordinatorService handel err -- actionType: " + actionType
					+ " xid: " + TcContext.get().getXid());
			// A failed begin clears the xid in both contexts, so neither keeps the id of a
			// transaction that never started.
			if(actionType.equals(ActionType.TX_BEGIN)){
				TcContext.get().setXid(null);
				RequestContext.get().setTccTransactionId(null);
			}
			// The original exception propagates after logging; the finally block still updates the
			// log row first.
			throw e;
		} finally {
			TCCDBLogger.updateActionLog(logId, actionType, result, remark);
		}
	}


	/**
	 * Each value is stored only when present, so an empty or null argument leaves whatever
	 * TcContext already holds.
	 */
	private void setContext(ActionType actionType, String txCode, String branchCode, String txType,
			TxBusinessInfo txBusinessInfo) throws Exception {
		// actionType
		if (actionType != null) {
			TcContext.getOrCreate().setActionType(actionType);
		}
		// txCode
		if (!StringUtils.isEmpty(txCode)) {
			TcContext.getOrCreate().setTxCode(txCode);
		}
		// branchCode
		if (!StringUtils.isEmpty(branchCode)) {
			TcContext.getOrCreate().setBranchCode(branchCode);
		}
		// txType
		if (!StringUtils.isEmpty(txType)) {
			TcContext.getOrCreate().setTxType(txType);
		}
		// businessIds
		if (txBusinessInfo != null) {
			if (!CollectionUtils.isEmpty(txBusinessInfo.getBusinessIds())) {
				TcContext.getOrCreate().setContextBusinessIds(txBusinessInfo.getBusinessIds());
			}
			if (!StringUtils.isEmpty(txBusinessInfo.getFbusinessType())) {
				TcContext.getOrCreate().setContextBusinessType(txBusinessInfo.getFbusinessType());
			}
		}
		// 事务开始
		if (ActionType.TX_BEGIN.equals(actionType)) {
			return;
		}
		//分支
		if (ActionType.BRANCH_REGISTER.equals(actionType) || ActionType.BRANCH_REPORT.equals(actionType)) {
			String bid = RequestContext.get().getTccBranchId();
			if (bid == null) {
				// 抛出异常
				ExceptionLogger.info(TransCoordinatorServiceImpl.class, "bid should not be null in branch operator! txCode: "+txCode +" branchCode: "+branchCode);
				throw new KdtxException(DtxErrorCodeConstants.BRANCHID_EMPTY);
			}
			TcContext.getOrCreate().setBranchId(bid);
		}

		// On retry the xid must already be in TcContext; it is never taken from RequestContext in
		// that case.
		if (TcContext.get().isRetry() && TcContext.get().getXid() == null) {
			// 抛出异常
			ExceptionLogger.info(TransCoordinatorServiceImpl.class, "xid should be assigned while retry actionType: "+actionType);
			throw new KdtxException(DtxErrorCodeConstants.RETRY_XID_EMPTY);
		}
		// 客户端调用,从RequestContext中获取xid
		if (TcContext.get().getXid() == null) {
			String xid = RequestContext.get().getTccTransactionId();
			if (xid == null) {
				// 抛出异常
				ExceptionLogger.info(TransCoordinatorServiceImpl.class, "xid can not be null! actionType: "+actionType);
				throw new KdtxException(DtxErrorCodeConstants.XID_EMPTY);
			} else {
				assertXIDIfExist(xid);
			}
			TcContext.getOrCreate().setXid(xid);
		}
	}


	private void assertActionTypeNotNull(ActionType actionType) {
		if (actionType == null) {
			throw new KdtxException("action type can not be null");
		}
	}

	private void assertXIDIfExist(String xid) throws Exception {
		if (!isExist(xid)) {
			ExceptionLogger.info(TransCoordinatorServiceImpl.class, "transaction not exist xid: " + xid);
			throw new KdtxException(DtxErrorCodeConstants.XID_NOT_EXISTS);
		}
	}


	private boolean isExist(String xid) {
		String querySql = "SELECT COUNT(1) FROM t_cbs_dtx_transaction WHERE fxid = ?";
		Object[] params = {xid};
		int count = DB.query(DBRoute.base, querySql, params, rs -> {
			// COUNT(1) always returns exactly one row, so a single next() is enough before reading
			// the count.
			rs.next();
			return rs.getInt(1);
		});
		return count > 0;
	}
}
