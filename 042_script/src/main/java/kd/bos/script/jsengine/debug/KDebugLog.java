/*
 * Reads the dev.log.sysout system property once at class load, and info checks that flag.
 */
package kd.bos.script.jsengine.debug;

public class KDebugLog {
	
	private static final boolean DEV_LOG_SYSOUT = Boolean.getBoolean("dev.log.sysout");

	public static void info(String msg) {
		if(DEV_LOG_SYSOUT) {
		}
	}
}
