/*
 * Serves as the shared base for global transaction state classes. It holds a name, a type and the
 * current GlobalTxStatus, and gives subclasses SQL reads over t_cbs_dtx_transaction and
 * t_cbs_dtx_branch. These reads are keyed by the xid in TcContext or in a given TxInfo. Status
 * arguments are turned into the text of an IN clause with EnumUtils.toString before the query
 * runs.
 */
package kd.bos.kdtx.server.state;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.Status;
import kd.bos.kdtx.common.entity.TxBranchInfo;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.util.EnumUtils;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.util.StringUtils;

public abstract class BaseTcState implements TcState {
	protected String name;
	protected int txType;
	protected GlobalTxStatus state;

	/**
	 * Reports whether a transaction with the same sign code, one of the given statuses and an
	 * earlier create time than this xid exists. The xid itself is excluded.
	 */
	public boolean existTransaction(TxInfo txInfo, GlobalTxStatus... globalTxStatuses) {
		String signCode = txInfo.getFsignCode();
		if(StringUtils.isEmpty(signCode)){
		    // Without a sign code no query is made and the answer is true.
		    return true;
        }
		String xid = txInfo.getFxid();

		String sql = "SELECT TOP 1 ctt.fid FROM t_cbs_dtx_transaction ctt WHERE ctt.fsign_code = ? "
				+ "AND ctt.fstatus IN ( %s ) AND ctt.fxid != ? AND ctt.fcreate_time < (SELECT ct.fcreate_time FROM t_cbs_dtx_transaction ct WHERE ct.fxid = ?) ";
		String status = EnumUtils.toString((Status[]) globalTxStatuses);
		sql = String.format(sql, status);

		Object[] params = {signCode, xid, xid};

		long txId = DB.query(DBRoute.base, sql, params, resultSet -> {
			long id = 0L;
			// If the query returns fid 42, the method returns true; with no row, id stays 0 and
			// the result is false.
			while (resultSet.next()) {
				id = resultSet.getLong("fid");
			}
			return id;
		});

		return txId > 0;
	}

	public TxInfo getTransactionInfo() {
		String xid = TcContext.get().getXid();

		String sql = "select ftx_type, fsign_code, fscenes_tx_id from t_cbs_dtx_transaction where fxid = ?";
		TxInfo txInfo = new TxInfo();
		// When no row matches, the returned TxInfo carries only the xid and all other fields keep
		// their defaults.
		return DB.query(DBRoute.base, sql, new Object[]{xid}, resultSet -> {
			while (resultSet.next()) {
				txInfo.setFtxType(resultSet.getInt("ftx_type"));
				txInfo.setFsignCode(resultSet.getString("fsign_code"));
				txInfo.setFscenesTxId(resultSet.getLong("fscenes_tx_id"));
			}
			txInfo.setFxid(xid);
			return txInfo;
		});
	}


	protected List<TxBranchInfo> queryBranches(BranchStatus... branchStatuses) {

		String xid = TcContext.get().getXid();
		String status = EnumUtils.toString((Status[]) branchStatuses);
		Object[] params = {xid};
		// Branches come back ordered by fseq ascending, and columns are read by position in this
		// select order.
		String sql = "SELECT fresource, fparas, fid, fstatus, fbranch_id, fseq FROM t_cbs_dtx_branch WHERE fxid = ? "
				+ "AND fstatus IN ( %s )" + "ORDER BY fseq ASC";
		sql = String.format(sql, status);
		return DB.query(DBRoute.base, sql, params, rs -> {
			// If no branch matches, an empty list is returned rather than null.
			List<TxBranchInfo> ret = new ArrayList<>(8);
			while (rs.next()) {
				TxBranchInfo txBranchInfo = new TxBranchInfo();
				txBranchInfo.setResource(rs.getString(1));
				txBranchInfo.setParas(rs.getString(2));
				txBranchInfo.setId(rs.getLong(3));
				txBranchInfo.setBranchStatus(rs.getInt(4));
				txBranchInfo.setBranchId(rs.getLong(5));
				txBranchInfo.setSeq(rs.getLong(6));
				ret.add(txBranchInfo);
			}
			return ret;
		});

	}


	public GlobalTxStatus getState() {
		return state;
	}

	public void setTxType(int txType) {
		this.txType = txType;
	}

}
