/*
 * Supplies default behaviour for coordinator operations that a state does not support. Each
 * override only logs a warning with the current xid from TcContext and this state's name, and the
 * boolean ones return false. Concrete states extend this class, directly or through the update
 * adapters, and override just the operations that are valid in their state.
 */
package kd.bos.kdtx.server.state.adapter;

import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.state.BaseTcState;

public abstract class BaseTcAdapter extends BaseTcState {

	@Override
	public void commit() throws Exception {
		ExceptionLogger.warn(BaseTcAdapter.class, "[xid: " + TcContext.get().getXid() + "]state is "+name+" , can not commit!");
	}

	@Override
	public void rollback() throws Exception {
		ExceptionLogger.warn(BaseTcAdapter.class, "[xid: " + TcContext.get().getXid() + "]state is "+name+" , can not rollback!");
	}

	@Override
	public void saveTx() throws Exception {
		ExceptionLogger.warn(BaseTcAdapter.class, "[xid: " + TcContext.get().getXid() + "]state is "+name+" , can not saveTx!");
	}

	@Override
	public boolean updateTx(GlobalTxStatus txStatus) throws Exception {
		ExceptionLogger.warn(BaseTcAdapter.class, "[xid: " + TcContext.get().getXid() + "]state is "+name+" , can not updateTx!");
		// Returning false tells the caller that nothing changed, which matches the row-count
		// checks used by the real implementations.
		return false;
	}

	@Override
	public void registerBranch() throws Exception {
		ExceptionLogger.warn(BaseTcAdapter.class, "[xid: " + TcContext.get().getXid() + "]state is "+name+" , can not registerBranch!");
	}

	@Override
	public boolean updateBranch(long id, BranchStatus branchStatus, BranchStatus[] originalStatuses) throws Exception {
		ExceptionLogger.warn(BaseTcAdapter.class, "[xid: " + TcContext.get().getXid() + "]state is "+name+" , can not updateBranch!");
		return false;
	}

	@Override
	public boolean deleteBusinessInfo() throws Exception {
		// Unlike the other warnings, this message leaves out the state name.
		ExceptionLogger.warn(BaseTcAdapter.class, "[xid: " + TcContext.get().getXid() + "] , can not deleteBusinessInfo!");
		return false;
	}
	
	
}
