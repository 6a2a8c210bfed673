/*
 * Collects a debug session's start settings in mutable maps keyed by script name and is
 * Serializable, so it travels whole to DebugService.start. getWatchMap converts the watch lists to
 * the String[] maps that the service's watch calls take.
 */
package kd.bos.mservice.serverscript.debug;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a debug session starts with: breakpoint lines and watch expressions by script name, and
 * whether breakpoints are skipped.
 */
public class DebugStartParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, int[]> breakPointMap = new HashMap<>();
	private final Map<String, List<String>> watches = new HashMap<>();
	private boolean skipAllBreakPoint;

	public void setBreakPoints(String scriptName, int[] lines) {
		// Replaces any earlier lines for the script and stores the caller's array itself, so later
		// changes to that array show here.
		breakPointMap.put(scriptName, lines);
	}

	public void addWatch(String scriptName, String expression) {
		// Appends to the script's list, which is made on first use; an expression added twice is
		// kept twice.
		watches.computeIfAbsent(scriptName, k -> new ArrayList<>()).add(expression);
	}

	public Map<String, int[]> getBreakPointMap() {
		return breakPointMap;
	}

	public Map<String, String[]> getWatchMap() {
		Map<String, String[]> map = new HashMap<>();
		// Builds a fresh map and fresh arrays on each call, so changing them leaves this object
		// alone, whereas getBreakPointMap returns the live map.
		watches.forEach((name, exps) -> map.put(name, exps.toArray(new String[0])));
		return map;
	}

	public boolean isSkipAllBreakPoint() {
		return skipAllBreakPoint;
	}

	public void setSkipAllBreakPoint(boolean skipAllBreakPoint) {
		this.skipAllBreakPoint = skipAllBreakPoint;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("DebugStartParameter[");
		breakPointMap.forEach((name, lines) -> sb.append(name).append(Arrays.toString(lines)).append(' '));
		return sb.append("watches=").append(watches).append(", skip=").append(skipAllBreakPoint).append(']').toString();
	}
}
