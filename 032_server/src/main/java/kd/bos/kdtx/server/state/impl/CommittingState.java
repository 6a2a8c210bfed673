/*
 * Drives the commit phase of a global transaction. commit loads the branches still in PREPARING,
 * COMMIT_FAILED or COMMITTING and handles them one at a time: it marks a branch COMMITTING,
 * records an action log, invokes the branch's commit with the result stored by the preceding
 * branch, then marks it COMMITTED with its own response. The first failure marks that branch
 * COMMIT_FAILED, stops the loop and ends in a KdtxException. Because the query accepts failed and
 * in-progress branches, a later commit call picks up that branch and the ones not yet reached.
 */
package kd.bos.kdtx.server.state.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.entity.TxBranchInfo;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.invoke.factory.InvokerFactory;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.log.TCCDBLogger;
import kd.bos.kdtx.server.state.adapter.UpdateBranchAdapter;

public class CommittingState extends UpdateBranchAdapter {

	/**
	 * Both values are computed once by the static block from DtxConfig, so later configuration
	 * changes don't reach them.
	 */
	private static final int TIMEOUT;
	private static final int LOOP_MAX_COUNT;
	
	public CommittingState() {
		name = GlobalTxStatus.COMMITTING.getName();
		state = GlobalTxStatus.COMMITTING;
	}

	/**
	 * Accepting COMMIT_FAILED and COMMITTING lets a retried commit restart branches left over from
	 * an earlier attempt.
	 */
	private static final BranchStatus[] PCC_STATUS = new BranchStatus[] { BranchStatus.PREPARING, BranchStatus.COMMIT_FAILED , BranchStatus.COMMITTING};
	private static final BranchStatus[] COMMITTING_STATUS = new BranchStatus[] { BranchStatus.COMMITTING};
	 
	@Override
	public void commit() throws Exception{
		boolean shouldFail = false;
		List<Long> failBranchIds = new ArrayList<Long>(8);
		List<TxBranchInfo> txBranchInfoList = queryBranches(BranchStatus.PREPARING, BranchStatus.COMMIT_FAILED , BranchStatus.COMMITTING);		
		for (TxBranchInfo txBranchInfo : txBranchInfoList) {
			long sid = txBranchInfo.getId();
			String lastReturn = "";
			
			updateBranch(sid, BranchStatus.COMMITTING, PCC_STATUS);

			// The log row is written before the call and completed in finally with result 1 or -1
			// and the error message, so every attempt leaves a record.
			long logId = TCCDBLogger.insertActionLog(ActionType.BRANCH_COMMIT, Long.toString(txBranchInfo.getBranchId()));
			int result = 0;
			String remark = null;
			try {
				lastReturn = invoke(txBranchInfo.getParas(),getLastReturn(txBranchInfo.getSeq()));
				result = 1;
			} catch (Exception e) {
				result = -1;
				remark = e.getMessage();
				updateBranch(sid, BranchStatus.COMMIT_FAILED, COMMITTING_STATUS);
				shouldFail = true;
				failBranchIds.add(txBranchInfo.getBranchId());
				ExceptionLogger.error(CommittingState.class, "branch commit! xid: " + txBranchInfo.getXid()+" branchId: " + txBranchInfo.getBranchId(), e);
				// Stopping at the first failure means failBranchIds holds at most one id, and
				// later branches keep their status for the next attempt.
				break;
			} finally {
				TCCDBLogger.updateActionLog(logId, ActionType.BRANCH_COMMIT, result, remark);
			}
			
			// The response stored here is what getLastReturn passes to the next branch by seq.
			updateBranch(sid, BranchStatus.COMMITTED, lastReturn, COMMITTING_STATUS);
		}
		if(shouldFail) {
			throw new KdtxException("branch commit failed! Fail branch id: "+failBranchIds.toString());
		}
	}

	private static int getTimeout() {
		int txCommitRetries = DtxConfig.getTxCommitRetries();
		int txCommitTimeout = DtxConfig.getTxCommitTimeout();
		// For example, a timeout of 5000 with 3 retries gives 5000*3 + 60000 = 75000.
		return txCommitTimeout * txCommitRetries + 60 * 1000;
	}
	
	private static int getLoopMaxCount() {
		int txCommitRetries = DtxConfig.getTxCommitRetries();
		int txCommitTimeout = DtxConfig.getTxCommitTimeout();
		// Integer division drops the fraction: a timeout of 5000 with 3 retries gives 5*3 + 120 =
		// 135, and a timeout of 1500 counts as 1.
		return (txCommitTimeout/ 1000) * txCommitRetries + 60 * 2;
	}
	
	static {
		TIMEOUT = getTimeout();
		LOOP_MAX_COUNT = getLoopMaxCount();
	}

	/**
	 * Parse or invoke errors propagate to the catch in commit, and a null response yields an empty
	 * string.
	 */
	private String invoke(String paras,String lastReturn) throws Exception {
		ObjectMapper objectMapper = new ObjectMapper();
		DtxParas tccParas = objectMapper.readValue(paras, DtxParas.class);
		tccParas.setLastReturn(lastReturn);

		DtxResponse tccResponse = (DtxResponse) InvokerFactory.getTCCInvoker(InvokeType.BRANCH_COMMIT).doInvoke(tccParas);
		String ret = "";
		if (tccResponse != null) {
			ret = tccResponse.toJsonString();
		}
		return ret;
	}
	
	
	/**
	 * seq顺序标识符，事务内部的执行顺序，从0开始，标识 tcc 是第n次调用。
	 */
	private String getLastReturn(long seq) {
		if(seq<=0) {
			return "";
		}
		String xid = TcContext.get().getXid();
		Object[] params = new Object[] {xid,xid, seq};
		//最近一次的操作返回值
		String querySql = "SELECT fresult FROM t_cbs_dtx_branch WHERE fxid = ? "
				+ "and fseq = ( SELECT MAX(fseq) FROM t_cbs_dtx_branch WHERE fxid = ? AND FSEQ < ? );";
		// Takes the highest seq below the given one, so gaps are skipped: with seqs 0, 2 and 5,
		// asking for 5 reads seq 2. No row, or a NULL fresult, gives an empty string.
		String result = DB.query(DBRoute.base, querySql, params,rs -> {
		    if(rs.next()){
		    	return rs.getString(1);
		    }
		    return null;
		});
		if(result==null) {
			return "";
		}
		return result;
	}
}
