package kd.bos.script.util;

import java.util.List;

import kd.bos.script.ScriptInfo;

/**
 * Finds scripts by name (ScriptExecutor.execName) and lists the system scripts a debug session
 * runs first.
 */
public interface ScriptLookup {

	ScriptInfo lookup(String name);

	List<ScriptInfo> getAllSystemScripts();
}
