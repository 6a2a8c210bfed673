package kd.bos.algo;

import java.io.Serializable;

/**
 * Asks a join for a strategy: merge join over sorted inputs, or nested loop over an indexed side.
 * Without either the join picks by the sizes of its inputs.
 */
public class JoinHint implements Serializable {

	private static final long serialVersionUID = -2203596213389335545L;

	private boolean useMerge;
	private boolean useNest;

	public boolean isUseMerge() {
		return useMerge;
	}

	public JoinHint setUseMerge(boolean useMerge) {
		this.useMerge = useMerge;
		return this;
	}

	public boolean isUseNest() {
		return useNest;
	}

	public JoinHint setUseNest(boolean useNest) {
		this.useNest = useNest;
		return this;
	}
}
