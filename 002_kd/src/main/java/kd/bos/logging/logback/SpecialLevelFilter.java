/*
 * Lets tags carried on the thread lower the logging threshold for one request, only when
 * log.level.filter.enable was true at class load.
 */
package kd.bos.logging.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.spi.LogSpecialLevel;

import java.util.Map;

import kd.bos.thread.ThreadTruck;

import org.slf4j.Marker;

public class SpecialLevelFilter extends TurboFilter {
	private static final boolean logLevelFilterEnable = Boolean.getBoolean("log.level.filter.enable");

	public FilterReply decide(Marker marker, Logger logger, Level level, String format, Object[] argArray, Throwable throwable) {
		if (logLevelFilterEnable) {
			Map<String, String> taginfo = (Map) ThreadTruck.get("rcinfo");
			if (taginfo != null) {
				Level tagLevel = LogSpecialLevel.getLevel(taginfo);
				// ACCEPT skips the logger's own level check, so a tag level of DEBUG lets a DEBUG
				// event through a logger set to WARN. Every other case stays NEUTRAL.
				if ((tagLevel != null) && (tagLevel.levelInt <= level.levelInt)) {
					return FilterReply.ACCEPT;
				}
			}
			return FilterReply.NEUTRAL;
		}
		return FilterReply.NEUTRAL;
	}
}
