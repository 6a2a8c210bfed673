/*
 * Lists the calls a debugger client makes on a session named by its debug id: start it, move
 * through the script, change breakpoints and watches, and read state where it stopped. The start,
 * stepping and stop calls answer with a DebugResult.
 */
package kd.bos.mservice.serverscript.debug;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.script.ScriptClassInfo;
import kd.bos.script.ScriptInfo;
import kd.bos.script.debug.DebugResult;
import kd.bos.script.jsengine.objects.LogMessage;

/**
 * The script debugger's service: a client starts a debug session (by its debug id) that a script
 * run is waiting in, steps it, sets breakpoints and watches by script name, reads variables and
 * evaluates expressions where it stopped.
 */
public interface DebugService {

	/**
	 * Breakpoints come as line numbers by script name, but watches come as a flat array of
	 * expressions, without the script names used by the watch maps of the other calls.
	 */
	DebugResult start(String debugId, Map<String, int[]> scriptBreakPointMap, String[] scriptWatchArray);

	/**
	 * DebugStartParameter carries the same data: its getBreakPointMap and getWatchMap give the
	 * by-script-name maps the breakpoint and watch calls take, and it adds the skip flag.
	 */
	DebugResult start(String debugId, DebugStartParameter dsp);

	DebugResult resume(String debugId);

	DebugResult stop(String debugId);

	DebugResult stepInto(String debugId);

	DebugResult stepOver(String debugId);

	DebugResult stepOut(String debugId);

	DebugResult runToLine(String debugId, int line);

	DebugResult getWatches(String debugId);

	DebugResult getVariables(String debugId);

	void updateBreakPoint(String debugId, Map<String, int[]> scriptBreakPointMap);

	void updateScriptInfo(String debugId, ScriptInfo... scriptInfos);

	void updateAllBreakPoint(String debugId, Map<String, int[]> scriptBreakPointMap);

	/**
	 * The add and remove forms take one script name and its lines, while the map forms cover
	 * several scripts in one call.
	 */
	void addBreakPoint(String debugId, String scriptName, int[] breakPointLines);

	void removeBreakPoint(String debugId, String scriptName, int[] breakPointLines);

	void removeAllBreakPoint(String debugId, String scriptName);

	void removeAllBreakPoint(String debugId);

	DebugResult evaluate(String debugId, String expression);

	void updateWatch(String debugId, Map<String, String[]> scriptExpressionMap);

	void updateAllWatch(String debugId, Map<String, String[]> scriptExpressionMap);

	void addWatch(String debugId, String scriptName, String expression);

	void removeWatch(String debugId, String scriptName, String expression);

	void removeAllWatch(String debugId, String scriptName);

	void removeAllWatch(String debugId);

	DebugResult getAtCurrentBreakPoint(String debugId);

	void skipAllBreakPoints(String debugId, boolean skip);

	boolean keepAlive(String debugId);

	void exist(String debugId);

	Set<ScriptClassInfo> getDefinedClasses(String debugId);

	List<LogMessage> getLogMessages(String debugId);
}
