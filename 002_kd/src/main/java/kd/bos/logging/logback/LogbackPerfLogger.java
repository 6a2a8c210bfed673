/*
 * Installs itself as the PerfLogger instance and writes each performance message at INFO level to
 * the log named PerfLogger.
 */
package kd.bos.logging.logback;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.perflog.PerfLogger;

public class LogbackPerfLogger extends PerfLogger {
	private static Log log = LogFactory.getLog("PerfLogger");

	protected void log0(String message) {
		log.info(message);
	}

	public static void init() {
		PerfLogger.setInstance(new LogbackPerfLogger());
	}
}
