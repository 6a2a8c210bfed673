/*
 * Keeps a per-thread stack of read/write modes, meant to be used with try-with-resources. Each
 * factory creates a context that remembers the thread's current context as its parent and installs
 * itself. close puts the parent back, so contexts must be closed on the same thread in the reverse
 * order of creation. The keyed factories fall back to write mode when the key is not whitelisted.
 * When splitting read is disabled, or no context is set, the reported mode is write.
 */
package kd.bos.db.splittingread;

import kd.bos.db.DB;
import kd.bos.util.ThreadLocals;

public class ThreadReadWriteContext implements AutoCloseable {

	private static final ThreadLocal<ThreadReadWriteContext> thCtx = ThreadLocals.create();
	private final ThreadReadWriteContext parent;
	private SplittingReadWriteMode mode;
	
	@Deprecated
	public static ThreadReadWriteContext createRead() {
		return new ThreadReadWriteContext(SplittingReadWriteMode.read, thCtx.get());
	}
	
	public static ThreadReadWriteContext createWrite() {
		return new ThreadReadWriteContext(SplittingReadWriteMode.write, thCtx.get());
	}

	@Deprecated
	public static ThreadReadWriteContext createAutoReadWrite() {
		return new ThreadReadWriteContext(SplittingReadWriteMode.auto, thCtx.get());
	}
	
	public static ThreadReadWriteContext createRead(String key) {
		if (!SplittingReadConfig.isEnableReadWrite(key)) {
			return createWrite();
		}
		return new ThreadReadWriteContext(SplittingReadWriteMode.read, thCtx.get());
	}
	
	public static ThreadReadWriteContext createAutoReadWrite(String key) {
		if (!SplittingReadConfig.isEnableReadWrite(key)) {
			return createWrite();
		}
		return new ThreadReadWriteContext(SplittingReadWriteMode.auto, thCtx.get());
	}
	
	public static boolean isAllowUseTempTable() {
		SplittingReadWriteMode mode = getCurrentSplittingReadWriteMode();
		// Write mode always allows temp tables. Other modes allow them only under WRITE_FORCE and
		// refuse them under READ_FORCE.
		if (mode == SplittingReadWriteMode.write) {
			return true;
		}
		return SplittingReadConfig.getTempTableInReadWriteContextStrategy() == SplittingReadConfig.TempTableInReadWriteContextStrategy.WRITE_FORCE;
	}
	
	public static void forceSetWriteMode() {
		ThreadReadWriteContext context = get();
		// Only the innermost context is changed. Its parent keeps its own mode, which takes effect
		// again once this context is closed.
		if (context != null && context.getMode() != SplittingReadWriteMode.write) {
			context.mode = SplittingReadWriteMode.write;
		}
	}
	
	public static SplittingReadWriteMode getCurrentSplittingReadWriteMode() {
		if(DB.isSplittingReadEnable()) {
			ThreadReadWriteContext ctx = thCtx.get();
			if (ctx != null) {
				return ctx.getMode();
			}
		}
		return SplittingReadWriteMode.write;
	}
	
	public static ThreadReadWriteContext get() {
		return thCtx.get();
	}
	
	private ThreadReadWriteContext(SplittingReadWriteMode mode, ThreadReadWriteContext parent) {
		this.mode = mode;
		this.parent = parent;
		// Creating a context immediately makes it the thread's current one, even before it is used
		// in a try block.
		thCtx.set(this);
	}

	public SplittingReadWriteMode getMode() {
		return mode;
	}
	
	@Override
	public void close() {
		// The parent may be null, in which case closing the outermost context leaves the thread
		// with no context.
		thCtx.set(parent);
	}

}
