/*
 * Accumulates a call count and total duration for each span type on each thread;
 * TraceSpanImpl.close feeds it through statistic. Two readers fetch another thread's map via
 * ThreadLocalUtils. One renders the map as indented text with localized labels from the bos-apm
 * bundle, and the other returns it as a list of ThreadTraceStat values. Both return an empty
 * result when the thread has no map or reading fails.
 */
package kd.bos.trace.tracer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.Resources;
import kd.bos.thread.ThreadLocalUtils;
import kd.bos.util.ThreadLocals;

public class TraceStatistics {
	private static final String EMPTY_STR = "";
	private static final String BOS_APM = "bos-apm";
	/**
	 * Each thread lazily gets its own HashMap, so statistic needs no locking when it updates the
	 * calling thread's entries.
	 */
	private static ThreadLocal<Map<String, Info>> threadInfos = ThreadLocals.create(() -> new HashMap<>());

	static class Info {
		private String type;
		private int counts = 0;
		private long totalDuration = 0;

		private Info(String type) {
			this.type = type;
		}

	}

	public static class ThreadTraceStat {
		private String type;
		private int execCount;
		private long totalDuration;
		private long avgDuration;

		public ThreadTraceStat() {
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public int getExecCount() {
			return execCount;
		}

		public void setExecCount(int execCount) {
			this.execCount = execCount;
		}

		public long getTotalDuration() {
			return totalDuration;
		}

		public void setTotalDuration(long totalDuration) {
			this.totalDuration = totalDuration;
		}

		public long getAvgDuration() {
			return avgDuration;
		}

		public void setAvgDuration(long avgDuration) {
			this.avgDuration = avgDuration;
		}
	}

	public static void statistic(String type, long duration) {
		Map<String, Info> threadInfo = threadInfos.get();
		// An Info is created the first time a type is seen and is incremented at once, so every
		// stored entry has a count of at least one, which keeps the averages below from dividing
		// by zero.
		if (!threadInfo.containsKey(type)) {
			threadInfo.put(type, new Info(type));
		}
		Info info = threadInfo.get(type);
		info.counts++;
		info.totalDuration += duration;
	}

	public static String getThreadTraceStatistic(Thread t) {
		try {
			Map<String, Info> info = (Map<String, Info>) ThreadLocalUtils.getThreadLocalValue(t, threadInfos);
			if (info == null) {
				return EMPTY_STR;
			}
			StringBuilder sb = new StringBuilder();
			info.forEach((k, v) -> {
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;")
						.append(v.type)
						.append(Resources.getString(BOS_APM, "TraceStatistics_0", null))
						.append(v.counts)
						.append(Resources.getString(BOS_APM, "TraceStatistics_1", null))
						.append(v.totalDuration)
						.append(Resources.getString(BOS_APM, "TraceStatistics_2", null))
						.append(new BigDecimal(v.totalDuration + "")
								.divide(new BigDecimal(v.counts + ""), 2, RoundingMode.CEILING).toString());
				sb.append(Resources.getString(BOS_APM, "TraceStatistics_3", null));
			});
			return sb.toString();
		} catch (Exception e) {
			return EMPTY_STR;
		}
	}

	public static List<ThreadTraceStat> getThreadTraceStatisticInfo(Thread t) {
		try {
			Map<String, Info> info = (Map<String, Info>) ThreadLocalUtils.getThreadLocalValue(t, threadInfos);
			if (info == null) {
				return Collections.emptyList();
			}
			List<ThreadTraceStat> statList = new ArrayList<>();
			info.forEach((k, v) -> {
				ThreadTraceStat threadTraceStat = new ThreadTraceStat();
				threadTraceStat.setType(v.type);
				threadTraceStat.setExecCount(v.counts);
				threadTraceStat.setTotalDuration(v.totalDuration);
				// Unlike the text form, this average uses integer division, so 10 ms over 3 calls
				// gives 3.
				threadTraceStat.setAvgDuration(v.totalDuration / v.counts);
				statList.add(threadTraceStat);
			});
			return statList;
		} catch (Exception e) {
			return Collections.emptyList();
		}
	}

}
