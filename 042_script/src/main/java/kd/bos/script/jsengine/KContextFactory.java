/*
 * Makes a KContextFactory Rhino's global factory as soon as the class loads, so every entered
 * context is a KContext. Rhino calls back into observeInstructionCount at the interval set on each
 * context, which enforces that context's elapsed-time and instruction-count limits by throwing.
 */
package kd.bos.script.jsengine;

import kd.bos.script.exception.ScriptCPUAbuseException;
import kd.bos.script.exception.ScriptTimeoutException;
import kd.bos.util.resource.Resources;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class KContextFactory extends ContextFactory {
	
	private static KContextFactory global = new KContextFactory();

	static {
		// initGlobal can be set only once per process; the empty init() exists to trigger this
		// class load.
		ContextFactory.initGlobal(global);
	}

	public static void init() {
	}

	@Override
	protected Context makeContext() {
		return new KContext(this);
	}
	
	/**
	 * 超时及指令数超限检测
	 */
	@Override
	protected void observeInstructionCount(Context ctx, int instructionCount) {
		KContext kctx = (KContext)ctx;
		// Example: timeout 5000 ms and 5200 ms elapsed since init gives 5200 > 5000, so a
		// ScriptTimeoutException is thrown.
		long timeout = kctx.isDebugModel() ? kctx.getDebugTimeout() : kctx.getTimeout();
		if (timeout > 0) {
			long ts = System.currentTimeMillis() - kctx.getStartTime();
			if (ts > timeout) {
				throw new ScriptTimeoutException(Resources.getString("脚本运行超时：","KContextFactory_0", "bos-serverscript") + ts + "ms>" + timeout + "ms。");
			}
		}
		if (kctx.getMaxInstructions() > 0) {
			// Example: with a limit of 100000000 and 100000 instructions reported per callback,
			// the 1001st callback brings the total to 100100000 and throws.
			kctx.setCurrentInstructions(kctx.getCurrentInstructions() + instructionCount);
			if (kctx.getCurrentInstructions() > kctx.getMaxInstructions()) {
				throw new ScriptCPUAbuseException(Resources.getString("CPU指令数超限：","KContextFactory_1", "bos-serverscript") + kctx.getCurrentInstructions() + ">" + kctx.getMaxInstructions() +"。");
			}
		}
	}
}
