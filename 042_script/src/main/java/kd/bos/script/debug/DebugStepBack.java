package kd.bos.script.debug;

import java.util.concurrent.TimeUnit;

/**
 * Where a paused script hands its state back to the debugger's commands.
 */
public interface DebugStepBack {

	void onStepBack(DebugResult ret, DebugExecutor executor);

	DebugResult peek();

	DebugResult take();

	DebugResult poll(long timeout, TimeUnit unit);
}
