package kd.bos.script.jsengine.debug;

/**
 * Told when a debug session's debugger is cleared.
 */
@FunctionalInterface
public interface KDebugTerminalHandler {

	void terminaled();
}
