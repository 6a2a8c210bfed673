package kd.bos.algo.dataset.store;

/**
 * A store that can say whether its copy() shares it (true) or its rows must be rewritten.
 */
public interface CopyFeature {

	boolean isCopyable();
}
