/*
 * Moves rows of t_cbs_dtx_branch to a new status as a compare-and-set. The UPDATE only matches a
 * row whose current fstatus is one of the allowed original statuses, and it can also store a
 * result text in fresult. Success is reported only when exactly one row changed. One variant
 * targets a branch row by fid and the other by the transaction's xid, and both run the write
 * through MultiDBWriteHandler.
 */
package kd.bos.kdtx.server.state.adapter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.Status;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.util.EnumUtils;
import kd.bos.kdtx.server.tx.MultiDBWriteHandler;

public abstract class UpdateBranchAdapter extends UpdateTxAdapter{

	@Override
	public boolean updateBranch(long id, BranchStatus branchStatus, BranchStatus[] originalStatuses) throws Exception {
		// Passing a null result leaves the fresult column untouched.
		return updateBranch(id, branchStatus,null,originalStatuses);
	}

	public boolean updateBranch(long id, BranchStatus branchStatus, String result, BranchStatus[] originalStatuses)
			throws Exception {
		// The allowed-status set is required before any SQL is built, because without it the IN
		// list would have nothing to hold.
		if (originalStatuses == null || originalStatuses.length==0) {
			ExceptionLogger.error(UpdateBranchAdapter.class,"originalStatuses is empty!");
			throw new KdtxException();
		}
		List<Object> paramList = new ArrayList<Object>();
		paramList.add(branchStatus.getCode());
		
		if(result!=null){
			paramList.add(result);
		}
		paramList.add(id);
		Object[] params = paramList.toArray();

		String sql = "UPDATE t_cbs_dtx_branch SET fstatus = ?, ";
		if(result!=null){
			sql+="fresult = ?, ";
		}
		sql+="fupdate_time = NOW() WHERE fid = ? AND fstatus in ( %s )";

		// The original statuses are formatted into the IN list as text rather than bound as
		// parameters. For example, with a null result the params are [newCode, id], matching
		// fstatus = ? and fid = ?.
		sql = String.format(sql, EnumUtils.toString((Status[]) originalStatuses));
		
		String endSql = sql;
		int count = (int)MultiDBWriteHandler.execute(() -> {
		    return DB.update(DBRoute.base, endSql, params);
		});
		// A count of 0 means the row is missing or its status had already left the allowed set.
		return count == 1;
	}

	public boolean updateBranch(String xid, BranchStatus branchStatus, String result, BranchStatus[] originalStatuses)
			throws Exception {
		if (originalStatuses == null || originalStatuses.length==0) {
			ExceptionLogger.error(UpdateBranchAdapter.class,"originalStatuses is empty!");
			throw new KdtxException();
		}
		List<Object> paramList = new ArrayList<Object>();
		paramList.add(branchStatus.getCode());
		
		if(result!=null){
			paramList.add(result);
		}
		paramList.add(xid);
		Object[] params = paramList.toArray();

		String sql = "UPDATE t_cbs_dtx_branch SET fstatus = ?, ";
		if(result!=null){
			sql+="fresult = ?, ";
		}
		sql+="fupdate_time = NOW() WHERE fxid = ? AND fstatus in ( %s )";

		sql = String.format(sql, EnumUtils.toString((Status[]) originalStatuses));
		
		final String endSql = sql;
		int count = (int)MultiDBWriteHandler.execute(() -> {
		    return DB.update(DBRoute.base, endSql, params);
		});
		// Several branches can share one xid, so an update that matches more than one row also
		// returns false.
		return count == 1;
	}

}
