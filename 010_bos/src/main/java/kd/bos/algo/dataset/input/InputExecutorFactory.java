package kd.bos.algo.dataset.input;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Input;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.input.CollectionInput;

/**
 * The executor that reads an input: an input that reads itself (a channel input) is its own.
 */
public class InputExecutorFactory {

	private InputExecutorFactory() {
	}

	public static InputExecutor<?> create(Input input) {
		if (input instanceof InputExecutor) {
			return (InputExecutor<?>) input;
		}
		if (input instanceof CollectionInput) {
			return ((CollectionInput) input).createExecutor();
		}
		throw AlgoException.create("Not supported input: %s", input.getClass().getName());
	}
}
