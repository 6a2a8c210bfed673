/*
 * Chooses how slow-operation messages are logged. The slowlogger.level system property selects a
 * nested SlowLogger that writes to the SlowLogger log at error, warn, info or debug level. The
 * choice is made when the class loads, and init installs it as the SlowLogger instance.
 */
package kd.bos.logging.logback;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.slowlog.SlowLogger;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public class LogbackSlowLogger extends SlowLogger {
	private static Log log = LogFactory.getLog("SlowLogger");

	private static final String slowLogerLevelKey = "slowlogger.level";

	private static SlowLogger slowLoger;

	static {
		initSlowLogger();
		// On a slowlogger.level configuration change, the level is read again from the system
		// property and the new logger is installed.
		ConfigurationUtil.observeChange("slowlogger.level", new ConfigurationChangeListener() {
			public void onChange(Object key, Object newValue) {
				LogbackSlowLogger.initSlowLogger();
				LogbackSlowLogger.init();
			}
		});
	}

	protected void log0(String message) {
		log.error(message);
	}

	public static void init() {
		setInstance(slowLoger);
	}

	private static void initSlowLogger() {
		// Matching ignores case; any other value, including the default, gives ErrorSlowLogger.
		String logLevel = System.getProperty("slowlogger.level", "error");
		if ("warn".equalsIgnoreCase(logLevel)) {
			slowLoger = new WarnSlowLogger();
		} else if ("info".equalsIgnoreCase(logLevel)) {
			slowLoger = new InfoSlowLogger();
		} else if ("debug".equalsIgnoreCase(logLevel)) {
			slowLoger = new DebugSlowLogger();
		} else {
			slowLoger = new ErrorSlowLogger();
		}
	}

	static class ErrorSlowLogger extends SlowLogger {
		protected void log0(String message) {
			LogbackSlowLogger.log.error(message);
		}
	}

	static class WarnSlowLogger extends SlowLogger {
		protected void log0(String message) {
			LogbackSlowLogger.log.warn(message);
		}
	}

	static class DebugSlowLogger extends SlowLogger {
		protected void log0(String message) {
			LogbackSlowLogger.log.debug(message);
		}
	}

	static class InfoSlowLogger extends SlowLogger {
		protected void log0(String message) {
			LogbackSlowLogger.log.info(message);
		}
	}
}
