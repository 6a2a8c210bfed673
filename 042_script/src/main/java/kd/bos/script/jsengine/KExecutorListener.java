package kd.bos.script.jsengine;

import kd.bos.script.ScriptInfo;

/**
 * Hears an executor's runs: start, each script done, errors, stop, and the end of its context.
 */
public interface KExecutorListener {

	default void onStart() {
	}

	default void onExecuted(ScriptInfo si) {
	}

	default void onError(Throwable e) {
	}

	default void onStop() {
	}

	default void onEndContext() {
	}
}
