package kd.bos.script.debug;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * The commands of a running debug session: stepping, breakpoints and watches of the script being
 * debugged, and reading its state.
 */
public interface DebugExecutor {

	DebugResult stop();

	DebugResult stepOver();

	DebugResult stepInto();

	DebugResult stepOut();

	DebugResult resume();

	DebugResult runToLine(int lineNo);

	DebugResult getAtBreakPoint(boolean waitFor);

	void addBreakPoint(int[] breakPointLines);

	void setBreakPoint(int[] breakPointLines);

	void clearBreakPoints();

	void removeBreakPoint(int[] breakPointLines);

	void addWatch(String... exps);

	void setWatch(String... exps);

	void removeWatch(String... exps);

	void clearWatches();

	DebugResult getWatches();

	DebugResult getVariables();

	DebugResult evaluate(String expression);

	/**
	 * Runs callable on the paused script's thread.
	 */
	<V> V inspect(Callable<V> callable, Supplier<String> callableInfoSupplier);
}
