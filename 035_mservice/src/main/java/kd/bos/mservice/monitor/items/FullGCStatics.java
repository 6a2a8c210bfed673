/*
 * Grades node health from the most recent old-generation garbage collection reported over JMX. A
 * static block records the JVM start time and whether a G1 collector is present, which picks the
 * MXBean read by getLastFullGCInfo(). That collection's end time is turned into wall-clock time
 * and compared with now. The gap between successive end times is kept in instance fields across
 * calls. touch() does nothing and canResponse() always allows responses.
 */
package kd.bos.mservice.monitor.items;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.List;

import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JmxUtils;

import com.sun.management.internal.GcInfoCompositeData;

public class FullGCStatics implements Indicator {

	private long lastGCTime = 0;
	private long lastGCTimeIntevel = 0;
	private final static GCInfo EMPTYGCINFO = new GCInfo();
	private static long startTime = 0L;
	private static boolean isG1 = false;
	static {
		try {
			// java.lang:type=Runtime StartTime 获取指标
			startTime = (Long) JmxUtils.getAtt("java.lang:type=Runtime", "StartTime");
			List<GarbageCollectorMXBean> gcMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
			for (GarbageCollectorMXBean gcMxBean : gcMxBeans) {
				String gcName = gcMxBean.getName();
				if (gcName.contains("G1")) {
					isG1 = true;
					break;
				}
			}
		} catch (Exception e) {
			ExceptionUtils.parseException(e);
		}
	}

	@Override
	public HealthLevel getHealthLevel() {
		GCInfo curGCInfo = getLastFullGCInfo();
		// GCInfo does not override equals, so this matches only the shared sentinel returned when
		// GC data is disabled, absent or unreadable.
		if (EMPTYGCINFO.equals(curGCInfo)) {
			return HealthLevel.NORMAL;
		}
		Long gcEndTime = curGCInfo.getEndTime();
		long gcIntevelMs = System.currentTimeMillis() - gcEndTime;

		if (gcEndTime != lastGCTime) {
			// The first collection seen is measured from 0, which gives a huge gap, so the
			// interval rule alone cannot make it OVERLOAD.
			lastGCTimeIntevel = gcEndTime - lastGCTime;
			lastGCTime = gcEndTime;
		}

		// gc还没结束 overload
		if (gcIntevelMs < curGCInfo.getDuration()) {
			return HealthLevel.OVERLOAD;
		}
		// gc结束超过30秒 -- normal
		// 上一次gc与上上次gc间隔小于60秒 overload
		// 否则：busy
		return gcIntevelMs < 30000 ? (lastGCTimeIntevel < 60000 ? HealthLevel.OVERLOAD : HealthLevel.BUSY)
				: HealthLevel.NORMAL;
	}

	private static GCInfo getLastFullGCInfo() {
		try {
			if (Boolean.getBoolean("healthactive.fullgc.disable")) {
				return EMPTYGCINFO;
			}
			String objectName;
			if (isG1) {
				objectName = "java.lang:type=GarbageCollector,name=G1 Old Generation";
			} else {
				objectName = "java.lang:type=GarbageCollector,name=PS MarkSweep";
			}
			Object o = JmxUtils.getAtt(objectName, "LastGcInfo", false);
			if (o == null) {
				return EMPTYGCINFO;
			}
			GcInfoCompositeData gcInfo = (GcInfoCompositeData) o;
			Long duration = gcInfo.getGcInfo().getDuration();
			Long endTime = gcInfo.getGcInfo().getEndTime();
			GCInfo gcinfo = new GCInfo();
			gcinfo.setDuration(duration);
			gcinfo.setEndTime(endTime);
			return gcinfo;
		} catch (Exception e) {
			return EMPTYGCINFO;
		}
	}

	static class GCInfo {
		private long duration;
		private long endTime;

		public GCInfo() {
			duration = 0;
			endTime = 0;
		}

		public long getDuration() {
			return duration;
		}

		public void setDuration(long duration) {
			this.duration = duration;
		}

		public long getEndTime() {
			return endTime;
		}

		public void setEndTime(long endTime) {
			// GcInfo end time counts milliseconds since JVM start, so adding the recorded start
			// time makes it comparable with System.currentTimeMillis().
			this.endTime = FullGCStatics.startTime + endTime;
		}

	}

	@Override
	public String getName() {
		return "fullgc";
	}

	@Override
	public String getDesc() {
		return "full gc will case node not health ";
	}

	@Override
	public void touch() {
	}

	@Override
	public boolean canResponse() {
		return true;
	}

}
