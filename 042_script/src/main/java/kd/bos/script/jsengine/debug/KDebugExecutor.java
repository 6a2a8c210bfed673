/*
 * Drives one debug session for a debug id: start builds a KDebugger and runs the scripts, and the
 * other methods turn client requests into debugger calls. Stepping, runToLine and stop go through
 * debugger.executeCmd, while resume, breakpoints, watches, variables and evaluate call the
 * debugger directly. Results pass through handDebugResult, which adds the current script name and
 * tells the manager when the session is no longer running. start must run before any other method,
 * because debugger and dm are assigned only there.
 */
package kd.bos.script.jsengine.debug;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptInfo;
import kd.bos.script.debug.DebugExecutor;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.debug.DebugParameter;
import kd.bos.script.debug.DebugResult;
import kd.bos.script.debug.DebugStepBack;
import kd.bos.script.util.ScriptLookup;

public class KDebugExecutor implements DebugExecutor {

	private String debugId;
	private ScriptLookup lookup;
	private DebugStepBack dcb;
	private KDebugManager dm;
	private KDebugger debugger;

	public KDebugExecutor(String debugId, ScriptLookup lookup, DebugStepBack dcb) {
		this.debugId = debugId;
		this.lookup = lookup;
		this.dcb = dcb;
	}

	public DebugManager getDebugManager() {
		return dm;
	}

	public void start(DebugManager dm, String[] preScriptNames, ScriptInfo scriptInfo, DebugParameter debugParam,
			String[] watches, boolean ignoreSystemScripts, ScriptExecutor executor,
			final KDebugTerminalHandler terminalHandler) {
		this.dm = (KDebugManager) dm;
		try {
			// The debugger exists before any script runs. Breaking is enabled only after the
			// system scripts and pre-scripts have run, just before the main script.
			debugger = new KDebugger(debugId, debugParam, watches, this.dm, terminalHandler);
			// 准备脚本以及断点信息
			if (!ignoreSystemScripts && lookup != null) {
				List<ScriptInfo> scriptInfos = lookup.getAllSystemScripts();
				if (scriptInfos != null && scriptInfos.size() > 0) {
					executor.exec(scriptInfos.toArray(new ScriptInfo[scriptInfos.size()]));
				}
			}

			if (preScriptNames != null && preScriptNames.length > 0) {
				executor.execName(preScriptNames);
			}

			debugger.enableBreak(true);
			executor.exec(scriptInfo);

		} catch (Exception e) {
			// Every failure goes through KDebugUtil.handleException, and its result is thrown.
			throw KDebugUtil.handleException(e);
		}
	}

	public DebugResult stop() {
		debugger.setBreakOnReturn(false);
		return debugger.executeCmd("stop", () -> {
			debugger.cmdStop();
		});
	}

	public DebugResult stepOver() {
		return debugger.executeCmd("stepOver", () -> {
			debugger.cmdStepOver();
		});
	}

	public DebugResult stepInto() {
		return debugger.executeCmd("stepInto", () -> {
			debugger.cmdStepInto();
		});
	}

	public DebugResult stepOut() {
		return debugger.executeCmd("stepOut", () -> {
			debugger.cmdStepOut();
		});
	}

	public DebugResult resume() {
		// Resume does not wait for a command result. It reports running at line -1, so
		// handDebugResult does not call stopped().
		debugger.cmdResume();
		DebugResult ret = new DebugResult();
		ret.setDebugId(debugId);
		ret.setRunning(true);
		ret.setSuccess(true);
		ret.setCurrentLine(-1);
		return handDebugResult(ret, false);

	}

	public DebugResult runToLine(int lineNo) {
		return debugger.executeCmd("runToLine " + lineNo, () -> {
			debugger.cmdRunToLine(lineNo);
		});
	}

	@Override
	public DebugResult getAtBreakPoint(boolean waitFor) {
		// When takeDebugResult gives null, the method returns a bare result that carries only the
		// debug id and does not pass through handDebugResult.
		DebugResult result = ((KDebugManager) debugger.getDebugManager()).takeDebugResult(waitFor);
		if (result == null) {
			result = new DebugResult();
			result.setDebugId(debugId);
			return result;
		} else {
			return handDebugResult(result, false);
		}
	}

	@Override
	public void addBreakPoint(int[] breakPointLines) {
		for (int line : breakPointLines) {
			debugger.addBreakPoint(line);
		}

	}

	@Override
	public void setBreakPoint(int[] breakPointLines) {
		debugger.setBreakPoint(breakPointLines);
	}

	@Override
	public void clearBreakPoints() {
		debugger.clearBreakPoint();
	}

	@Override
	public void removeBreakPoint(int[] breakPointLines) {
		for (int line : breakPointLines) {
			debugger.removeBreakPoint(line);
		}
	}

	@Override
	public void addWatch(String... exps) {
		debugger.addWatch(exps);
	}

	@Override
	public void setWatch(String... exps) {
		debugger.setWatch(exps);
	}

	@Override
	public void removeWatch(String... exps) {
		debugger.removeWatch(exps);
	}

	@Override
	public void clearWatches() {
		debugger.clearWatches();
	}

	@Override
	public DebugResult getWatches() {
		return handDebugResult(KDebugVars.buildWatches(debugger, debugger.getStackFrame()), false);
	}

	@Override
	public DebugResult getVariables() {
		return handDebugResult(KDebugVars.buildVariables(debugger, debugger.getStackFrame()), false);
	}

	@Override
	public DebugResult evaluate(String expression) {
		DebugResult result = new DebugResult();
		result.setDebugId(debugId);
		result.setSuccess(true);
		Object value = KDebugVars.resolveEvaluate(expression, debugger);
		result.setValue(value);
		return handDebugResult(result, false);
	}

	/**
	 * Every call in this class passes false for put2DebugStepBack, so dcb is not notified from
	 * within this class.
	 */
	DebugResult handDebugResult(DebugResult ret, boolean put2DebugStepBack) {
		DIM.SourceInfo si = dm.getCurrentSourceInfo();
		if (si != null) {
			ret.setScriptName(si.url());
		}
		if (ret.isRunning() == false) {
			dm.stopped();
		}
		if (dcb != null && put2DebugStepBack) {
			dcb.onStepBack(ret, this);
		}

		return ret;
	}

	public boolean hasSourceInfo() {
		return debugger.getCurrentSourceInfo() != null;
	}

	@Override
	public <V> V inspect(Callable<V> callable, Supplier<String> callableInfoSupplier) {
		try {
			return DebugManager.<V>inspectAtDebugMainThread(debugId, callable, callableInfoSupplier);
		} catch (Exception e) {
			// The exception is handed to KDebugUtil.handleException without being thrown here, so
			// a failed inspect returns null.
			KDebugUtil.handleException(e);
			return null;
		}
	}

}
