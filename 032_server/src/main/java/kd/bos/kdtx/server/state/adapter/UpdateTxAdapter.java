/*
 * Adds the real global-transaction writes for the xid held in TcContext. updateTx moves the
 * t_cbs_dtx_transaction row to a new status, and deleteBusinessInfo removes the transaction's
 * business links.
 */
package kd.bos.kdtx.server.state.adapter;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.tx.MultiDBWriteHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class UpdateTxAdapter extends BaseTcAdapter {

	private static final Log logger = LogFactory.getLog(UpdateTxAdapter.class);

	@Override
	public boolean updateTx(GlobalTxStatus txStatus) throws Exception {
		String xid = TcContext.get().getXid();
		String sql = "UPDATE t_cbs_dtx_transaction SET fstatus = ?, fupdate_time = ? WHERE fxid = ? AND fstatus = ?";
		// The WHERE clause uses this state's own code, so the move succeeds only if the row still
		// holds that state. If another caller moved it first, count is 0 and false is returned.
		Object[] params = new Object[] {txStatus.getCode(),new Date(), xid, state.getCode() };

		int count = (int)MultiDBWriteHandler.execute(() -> {
		    return DB.update(DBRoute.base, sql,params);
		});

		return count == 1;
	}

	@Override
	public boolean deleteBusinessInfo() throws Exception {
		String xid = TcContext.get().getXid();
		String sql = "DELETE FROM t_cbs_dtx_business WHERE fxid=?";
		int count = (int)MultiDBWriteHandler.execute(() -> {
		    return DB.update(DBRoute.base, sql, new Object[] { xid });
		});
		// Also returns false when the xid had no business rows.
		return count>0;
	}

	public int getTxType() {
		return txType;
	}
	
	
}
