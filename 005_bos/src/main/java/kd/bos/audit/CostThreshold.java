/*
 * Holds the limits a CostItem is checked against: a call count, a total cost and a single-call
 * cost, plus whether to warn at once and whether to throw. A limit counts only when above zero, so
 * a zero or negative value switches that check off.
 */
package kd.bos.audit;

import java.io.Serializable;

public class CostThreshold implements Serializable {

	private static final long serialVersionUID = 7982666980809602103L;

	private int times;

	private long costs;

	private long maxCost;

	private boolean warnningImmediately;

	private boolean throwException;

	/**
	 * All limits zero, so no check is active and both flags are off.
	 */
	public CostThreshold() {
		this(0, 0, 0, false, false);
	}

	public CostThreshold(int times, long costs, long maxCost,
			boolean warnningImmediately, boolean throwException) {
		super();
		this.times = times;
		this.costs = costs;
		this.maxCost = maxCost;
		this.warnningImmediately = warnningImmediately;
		this.throwException = throwException;
	}

	/**
	 * fireWarnning tests the times limit only when this is true.
	 */
	public boolean withTimes() {
		return this.times > 0;
	}

	public boolean withCosts() {
		return this.costs > 0;
	}

	public boolean withMaxCost() {
		return this.maxCost > 0;
	}

	public void setTimes(int times) {
		this.times = times;
	}

	public void setCosts(long costs) {
		this.costs = costs;
	}

	public void setMaxCost(long maxCost) {
		this.maxCost = maxCost;
	}

	public void setWarnningImmediately(boolean warnningImmediately) {
		this.warnningImmediately = warnningImmediately;
	}

	public void setThrowException(boolean throwException) {
		this.throwException = throwException;
	}

	public int getTimes() {
		return this.times;
	}

	public long getCosts() {
		return this.costs;
	}

	public long getMaxCost() {
		return this.maxCost;
	}

	public boolean isWarnningImmediately() {
		return this.warnningImmediately;
	}

	public boolean isThrowException() {
		return this.throwException;
	}
}
