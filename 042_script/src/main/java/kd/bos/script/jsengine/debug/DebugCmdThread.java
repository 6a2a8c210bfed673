package kd.bos.script.jsengine.debug;

import kd.bos.script.debug.DebugThreadType;

/**
 * The thread of a debug session that runs the debugger's commands, one at a time.
 */
public class DebugCmdThread extends AbstractDebugThread {

	public DebugCmdThread(String debugId) {
		super(debugId, DebugThreadType.cmd);
	}
}
