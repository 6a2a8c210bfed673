/*
 * Registers branch transactions while the global transaction is PREPARING. registerBranch first
 * resolves an optional branch-scene id: a branch code needs a scene code, which is looked up in
 * t_cbs_dtx_tx_scenes and then paired with the branch code in t_cbs_dtx_branch_scenes, leaving -1
 * when anything is not found. It then inserts a t_cbs_dtx_branch row. TCC branches get the next
 * seq computed inside the INSERT itself, while any other type uses the seq supplied in the context
 * and skips the insert if that xid and seq are already registered.
 */
package kd.bos.kdtx.server.state.impl;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.exception.BranchRegisterException;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.state.adapter.UpdateTxAdapter;
import kd.bos.kdtx.server.tx.MultiDBWriteHandler;
import kd.bos.util.StringUtils;

public class PreparingState extends UpdateTxAdapter{

	public PreparingState() {
		name = GlobalTxStatus.PREPARING.getName();
		state = GlobalTxStatus.PREPARING;
	}
	
	@Override
	public void registerBranch() throws Exception {
		//获取branch code
		long scenesBranchId = -1;
		String txCode = TcContext.get().getTxCode();
		String branchCode = TcContext.get().getBranchCode();
		System.out.println("txtype: "+txType);
		
		if(!StringUtils.isEmpty(branchCode)) {
			if(StringUtils.isEmpty(txCode)) {
				//如果子事务场景码不为空，事务场景码不能为空
				throw new BranchRegisterException(DtxErrorCodeConstants.TXCODE_EMPTY);
			}
			
			Object[] queryParams = new Object[]{txCode};
			Long sceneTxId = DB.query(DBRoute.base, "SELECT fid FROM t_cbs_dtx_tx_scenes WHERE fcode = ?", queryParams,rs -> {
	    		if (rs.next()) {
	            	return rs.getLong(1);
	            }
	    		return null;
			});
		
			// An unknown scene code does not fail registration; the branch is simply stored
			// without a scene id.
			if(sceneTxId!=null) {
				Object[] queryParamsBranch = new Object[]{sceneTxId,branchCode};
				//查询事务场景分支码对应的数据库id
				scenesBranchId = DB.query(DBRoute.base, "SELECT fentryid FROM t_cbs_dtx_branch_scenes WHERE fid = ? AND fcode = ?", queryParamsBranch,rs -> {
		    		if (rs.next()) {
		            	return rs.getLong(1);
		            }
		    		return -1L;
				});
			}
		}
		
		
		// Any txType other than the TCC code is handled by insertEC.
		if (DtxType.TCC.getCode() == txType) {
			insertTCC(scenesBranchId);
		}else {
			insertEC(scenesBranchId);
		}
	}
	
	private void insertTCC(long scenesBranchId) {
		String xid = TcContext.get().getXid();
		String rid = TcContext.get().getBranchId();
		String resource = TcContext.get().getResource();
		String paras = TcContext.get().getParas();
		
		// The subquery numbers branches per xid: the first gets 0 and later ones get MAX(fseq) +
		// 1, so existing seqs 0, 1 and 2 give 3. CommittingState reads the previous branch's
		// result by this seq.
		String sql =  "INSERT INTO t_cbs_dtx_branch"
				+ "(fid, fxid, fseq, fbranch_id, fresource, fscenes_branch_id, fparas, fstatus, fbizid, fcreate_time, fupdate_time) "
				+ "VALUES"
				+ "(?, ?, "
				+ "(SELECT CASE WHEN (COUNT(1) = 0) THEN 0 ELSE MAX(fseq) + 1 END FROM t_cbs_dtx_branch WHERE fxid = ?)," + 
				" ?, ?, ?, ?, ?, ?, now(), now())";

		// xid appears twice: once for the fxid column and once for the seq subquery.
		Object[] params = new Object[] {
				ID.genLongId(), 
				xid,
				xid,
				rid, 
				resource, 
				scenesBranchId,
				paras, 
				GlobalTxStatus.PREPARING.getCode(),
				TcContext.get().getBizId()
				};

		MultiDBWriteHandler.execute(() -> DB.execute(DBRoute.base, sql, params));
	}
	
	/**
	 * 事件事务，分支事务按seq判重
	 */
	private void insertEC(long scenesBranchId) {
		//事件事务，分支事务按顺序 seq 判重
		long seq = Long.parseLong(TcContext.get().getContextBranchSeq());
		
		Object[] queryParams = new Object[] { TcContext.get().getXid(),seq };
		Long branchFid = DB.query(DBRoute.base, "SELECT fid FROM t_cbs_dtx_branch WHERE fxid = ? AND fseq = ?",
				queryParams, rs -> {
					if (rs.next()) {
						return rs.getLong(1);
					}
					return null;
				});
		// A repeat registration for the same seq returns without inserting, so retries don't add
		// rows.
		if(branchFid!=null) {
			ExceptionLogger.info(PreparingState.class, "branch tx is registered.");
			return;
		}
	
		String rid = TcContext.get().getBranchId();
		String resource = TcContext.get().getResource();
		String paras = TcContext.get().getParas();
		
		String sql =  "INSERT INTO t_cbs_dtx_branch"
				+ "(fid, fxid, fseq, fbranch_id, fresource, fscenes_branch_id, fparas, fstatus, fbizid, fcreate_time, fupdate_time) "
				+ "VALUES"
				+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, now(), now())";

		Object[] params = new Object[] {
				ID.genLongId(), 
				TcContext.get().getXid(),
				seq,
				rid, 
				resource, 
				scenesBranchId,
				paras, 
				GlobalTxStatus.PREPARING.getCode(),
				TcContext.get().getBizId()
				};

		MultiDBWriteHandler.execute(() -> DB.execute(DBRoute.base, sql, params));
	}
	

}
