package kd.bos.cache;

import java.io.InputStream;

/**
 * Short-lived files (uploads, exports) kept for a while under an id: in Redis, split over several
 * Redis values, or on this node's disk (tempfile.cachetype = redis | splitRedis | disk).
 */
public interface TempFileCache {

	/**
	 * Keeps the stream's bytes for timeoutSeconds; returns the id to read them by.
	 */
	String put(InputStream in, int timeoutSeconds);

	/**
	 * The file's bytes, or null when it is gone.
	 */
	InputStream getInputStream(String id);

	boolean exists(String id);

	void remove(String id);
}
