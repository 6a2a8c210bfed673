/*
 * Serializable snapshot of a service's health at one moment: an app tag, a capture time in
 * milliseconds, the ids of requests in progress and the worst indicator found. The deprecated
 * members return fixed values and ignore what they are given.
 */
package kd.bos.mservice.monitor;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import kd.bos.mservice.monitor.items.WorstIndicatorInfo;

public class MserviceStatus implements Serializable {
	private static final long serialVersionUID = 8270913564684050004L;
	
	private String tag;
	private long timesnap;
	private String[] processingRequestIds;
	
	/**
	 * Starts at WorstIndicatorInfo.getInitial(), so a status that is never given an indicator
	 * still reports one.
	 */
	private WorstIndicatorInfo worstIndicator = WorstIndicatorInfo.getInitial();

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public long getTimesnap() {
		return timesnap;
	}

	public void setTimesnap(long timesnap) {
		this.timesnap = timesnap;
	}

	public String[] getProcessingRequestIds() {
		return processingRequestIds;
	}

	/**
	 * Stores the caller's array itself, so later changes to that array show through this status.
	 */
	public void setProcessingRequestIds(String[] processingRequestIds) {
		this.processingRequestIds = processingRequestIds;
	}

	/**
	 * Returns the value set by setWorstIndicator, despite the differing name.
	 */
	public WorstIndicatorInfo getHealthLowestLevel() {
		return worstIndicator;
	}

	public void setWorstIndicator(WorstIndicatorInfo worstIndicator) {
		this.worstIndicator = worstIndicator;
	}
	
	/**
	 * Plain int copies of the enum levels for code that compares ints; ERROR has no counterpart
	 * here.
	 */
	public static class Level {
		public static final int INITIAL = HealthLevel.INITIAL.getLevel();
		public static final int NORMAL = HealthLevel.NORMAL.getLevel();
		public static final int BUSY = HealthLevel.BUSY.getLevel();
		public static final int OVERLOAD = HealthLevel.OVERLOAD.getLevel();
	}
	
	@Deprecated
	public List<Object> getIndicatorsValue(){
		return Collections.emptyList();
	}
	
	@Deprecated
	protected void setIndicatorsValue(List<Object> v) {
	}
	
	@Deprecated
	protected void setHighLevelValue(List<Long> highLevelValue) {
	}
	
	@Deprecated
	public List<Long> getHighLevelValue(){
		return Collections.emptyList();
	}
	
	@Deprecated
	public double getHealthValue() {
		return -1;
	}
	
	@Deprecated
	public int getHealthLevel() {
		return 0;
	}
	
	@Deprecated
	protected String getHealthItemValue() {
		return "not implements";
	}
	
	@Deprecated
	public void setFullGCHealthLevel(int fullGCHealthLevel) {
	}
}
