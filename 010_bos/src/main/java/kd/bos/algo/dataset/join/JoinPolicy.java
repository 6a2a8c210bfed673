package kd.bos.algo.dataset.join;

import kd.bos.algo.config.AlgoConfiguration;

/**
 * When a join uses a nested loop: up to algo.join.nestloop.treshold rows on the indexed side.
 */
public class JoinPolicy {

	private JoinPolicy() {
	}

	public static int getNestLoopThreshold() {
		return AlgoConfiguration.JOIN_NESTLOOP_TRESHOLD.getInt();
	}
}
