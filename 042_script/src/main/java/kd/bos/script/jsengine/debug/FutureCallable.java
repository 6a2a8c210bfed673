package kd.bos.script.jsengine.debug;

import java.util.concurrent.FutureTask;

import kd.bos.script.debug.CallableWithInfo;

/**
 * A task queued on a debug thread; it prints as its callable's description.
 */
class FutureCallable<T> extends FutureTask<T> {

	private final CallableWithInfo<T> callable;

	FutureCallable(CallableWithInfo<T> callable) {
		super(callable);
		this.callable = callable;
	}

	@Override
	public String toString() {
		return callable.getInfo();
	}
}
