package kd.bos.script.debug;

/**
 * The two threads of a debug session: main runs the script, cmd runs the debugger's commands.
 */
public enum DebugThreadType {
	main, cmd
}
