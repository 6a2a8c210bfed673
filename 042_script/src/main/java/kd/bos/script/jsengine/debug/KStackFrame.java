/*
 * Wraps one debugger stack frame: building it collects the frame's variables into a debug result
 * and hands that to the debugger's executor. pause blocks on the session's main debug thread,
 * found by debug id, until it is resumed, then clears the debugger's step state; resume wakes that
 * thread.
 */
package kd.bos.script.jsengine.debug;

import kd.bos.script.ScriptException;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.debug.DebugResult;
import kd.bos.util.resource.Resources;

class KStackFrame {
	private volatile DebugResult debugResult = null;
	private DIM.StackFrame debugFrame;
	private KDebugger debugger;

	KStackFrame(final DIM.StackFrame debugFrame, final KDebugger debugger) {
		this.debugFrame = debugFrame;
		this.debugger = debugger;
		this.debugResult = KDebugVars.buildAll(debugger, this);
		((KDebugExecutor) debugger.getDebugExecutor()).handDebugResult(debugResult, true);
	}

	void pause() {
		try {
			DebugManager.getDebugMainThread(debugger.getDebugId()).pause();
		} catch (InterruptedException e) {
			handleInterrupted(e);
		}
		// Reached only when pause returned normally or when the interrupt was ignored because
		// debugging had already stopped.
		debugger.clearStep();
	}

	DebugResult getDebugResult() {
		return debugResult;
	}

	public DIM.StackFrame getDebugFrame() {
		return debugFrame;
	}

	void resume() {
		DebugMainThread dt = DebugManager.getDebugMainThread(debugger.getDebugId());
		// When no main thread is registered for this debug id, resume does nothing.
		if (dt != null) {
			dt.resume();
		}
	}

	@Override
	public String toString() {
		return debugFrame.toString();
	}

	private void handleInterrupted(InterruptedException e) {
		// An interrupt after the debugger stopped is swallowed; otherwise it becomes a
		// ScriptException.
		if (!debugger.isStopped()) {
			throw new ScriptException(
					Resources
							.getString("脚本调试等待超时(", "KStackFrame_0", "bos-serverscript", new Object[0])
							+ 600L + Resources.getString("s)或终止调试: ", "KStackFrame_1", "bos-serverscript", new Object[0])
							+ e.getMessage());
		}
	}
}
