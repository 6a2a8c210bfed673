/*
 * Gives callers a handle on one TXContext for marking rollback, committing and ending it; being
 * AutoCloseable, it fits try-with-resources around a begin from TX. close ends the context only
 * when it is the thread's current one, so nested handles must be closed innermost first. An
 * optional audit of the write duration belongs to the handle and is closed with it.
 */
package kd.bos.db.tx;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.bundle.Resources;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TXHandle implements AutoCloseable {
	private static Log logger = LogFactory.getLog(TXHandle.class);

	private static final String AUDIT_TX_DURATION_NAME = "tx_duration";

	private TXContext tc;

	private Auditable audit_max_writted_duration;

	public static TXHandle get() {
		return TX.__getTXContext().getHandle();
	}

	TXHandle(TXContext tc) {
		this.tc = tc;
		// Registering with the context lets get and TX.__getTransRootTXHandle return a handle for
		// it later.
		tc.setHandle(this);
	}

	public TXHandle setRollback(boolean rollback) {
		// The context is updated only when the flag actually changes.
		if (rollback != tc.isRollback()) {
			tc.setRollback(rollback);
		}
		return this;
	}

	public boolean isRollback() {
		return tc.isRollback();
	}

	public void markRollback() {
		setRollback(true);
	}

	public String getTag() {
		return tc.getTag();
	}

	public Propagation getPropagation() {
		return tc.propagation();
	}

	public void commit() {
		Pair<TXContext, RuntimeException> ret = tc.commit(true, false);
		// An error from commit is rethrown before the rollback flag is cleared, so the flag is
		// reset only after a commit without error.
		if (ret.getValue() != null)
			throw ret.getValue();
		setRollback(false);
	}

	/**
	 * @deprecated 用close取代
	 */
	@Deprecated
	public void end() {
		close();
	}

	@Override
	public void close() {
		try {
			TXContext cur = TX.getCtx();
			// Closing out of order, such as an outer handle while an inner one is current, is
			// logged and rejected without ending anything, though the finally still closes the
			// audit.
			if (cur != tc) {
				IllegalStateException e = new IllegalStateException(
						Resources.get("bos-dbengine", "TXHandle_0", "事务结束不正确(期望=", new Object[0]) + tc
								+ Resources.get("bos-dbengine", "TXHandle_1", ", 实际=", new Object[0]) + cur
								+ ")");
				logger.error(e);
				throw e;
			}
			TX.doEnd();
		} finally {
			if (audit_max_writted_duration != null)
				audit_max_writted_duration.close();
			audit_max_writted_duration = null;
		}
	}

	/**
	 * Starts auditing the write duration of this transaction; the audit is closed on close().
	 */
	public void __beginOfWrittedDuration() {
		// Repeated calls keep the first audit, so the duration runs from the first call until
		// close.
		if (audit_max_writted_duration == null)
			audit_max_writted_duration = Audit.audit(AUDIT_TX_DURATION_NAME, tc);
	}

	@Override
	public String toString() {
		return tc.toString() + " [PARENT]=" + tc.parent();
	}
}
