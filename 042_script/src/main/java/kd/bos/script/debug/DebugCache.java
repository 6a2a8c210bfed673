/*
 * Closable key-value store for debug data, with per-view clearing and shared key names.
 */
package kd.bos.script.debug;

public interface DebugCache extends AutoCloseable {

	Object get(String key);

	void set(String key, Object value);

	static DebugPropertyNames names() {
		return DebugPropertyNames.instance;
	}

	boolean clearViewCache(String viewId);

}
