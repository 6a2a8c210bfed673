package kd.bos.script.debug;

import java.io.Serializable;
import java.util.Map;

/**
 * The state a debug command reports: the session, whether the script is still running (paused
 * at currentLine of scriptName), the variables ("this" and "local") and watches there, and the
 * value of an evaluated expression.
 */
public class DebugResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private String debugId;
	private boolean success;
	private boolean running;
	private int currentLine;
	private String scriptName;
	private Map<String, Object> variables;
	private Map<String, Object> watches;
	private Object value;

	public String getDebugId() {
		return debugId;
	}

	public void setDebugId(String debugId) {
		this.debugId = debugId;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public int getCurrentLine() {
		return currentLine;
	}

	public void setCurrentLine(int currentLine) {
		this.currentLine = currentLine;
	}

	public String getScriptName() {
		return scriptName;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

	public Map<String, Object> getWatches() {
		return watches;
	}

	public void setWatches(Map<String, Object> watches) {
		this.watches = watches;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "DebugResult[" + debugId + ", running=" + running + ", " + scriptName + ":" + currentLine + "]";
	}
}
