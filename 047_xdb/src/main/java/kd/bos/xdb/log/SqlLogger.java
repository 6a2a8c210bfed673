package kd.bos.xdb.log;

/**
 * Receives the sharding SQL log lines instead of the XDB log.
 */
@FunctionalInterface
public interface SqlLogger {
	void logMessage(String message);
}
