package kd.bos.script.jsengine.debug;

import kd.bos.script.ScriptException;
import kd.bos.script.log.KScriptLogable;

/**
 * Handling of failures in debug sessions.
 */
final class KDebugUtil implements KScriptLogable {

	private KDebugUtil() {
	}

	/**
	 * Logs the failure and gives it as a ScriptException for callers that rethrow.
	 */
	static ScriptException handleException(Exception e) {
		log.error("script debug error: " + e.getMessage(), e);
		return e instanceof ScriptException ? (ScriptException) e : new ScriptException(e);
	}
}
