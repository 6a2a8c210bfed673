/*
 * Passes debug results from the engine to a waiting consumer through a queue that holds at most
 * one pending result. A newer result replaces an unconsumed one and both are logged. take blocks
 * until a result arrives, poll waits up to the timeout and returns null when it expires, and
 * interrupts become unchecked exceptions.
 */
package kd.bos.script.jsengine.debug;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.script.debug.DebugExecutor;
import kd.bos.script.debug.DebugResult;
import kd.bos.script.debug.DebugStepBack;
import kd.bos.script.log.KScriptLogable;

public class QueueDebugCallBack implements DebugStepBack, KScriptLogable {

	private BlockingQueue<DebugResult> queue = new LinkedBlockingQueue<>(1);

	@Override
	public void onStepBack(DebugResult ret, DebugExecutor executor) {
		// Emptying the single slot first lets the add below succeed, since add throws
		// IllegalStateException on a full queue.
		DebugResult old = queue.poll();
		if (old != null) {
			log.error("[debug-warning] clear stepback: " + old);
			log.error("[debug-warning] replace with: " + ret);
			queue.clear();
		}
		queue.add(ret);
	}

	@Override
	public DebugResult peek() {
		return queue.peek();
	}

	@Override
	public DebugResult take() {
		try {
			return queue.take();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public DebugResult poll(final long timeout, final TimeUnit unit) {
		try {
			return queue.poll(timeout, unit);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
