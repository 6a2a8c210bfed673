package kd.bos.script;

/**
 * A script to run: its name (the source name in errors and for breakpoints) and its text.
 */
public interface ScriptInfo {

	String getName();

	String getContent();

	/**
	 * Whether a debugger attached to the executor stops in this script.
	 */
	default boolean debugable() {
		return true;
	}
}
