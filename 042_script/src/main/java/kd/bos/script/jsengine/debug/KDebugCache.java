/*
 * Holds named debug values under lower-cased names, so lookups ignore case; setting a null value
 * removes the entry.
 */
package kd.bos.script.jsengine.debug;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.script.ScriptException;
import kd.bos.script.debug.DebugCache;

class KDebugCache implements DebugCache {

	private Map<String, Object> propMap = new ConcurrentHashMap<>();

	public Object get(String name) {
		return propMap.get(name.toLowerCase());
	}

	public void set(String name, Object value) {
		synchronized (propMap) {
			if (value == null) {
				propMap.remove(name.toLowerCase());
			} else {
				propMap.put(name.toLowerCase(), value);
			}
		}
	}

	/**
	 * The first close() that fails is wrapped in ScriptException, which stops the loop before the
	 * map is cleared.
	 */
	public void close() throws ScriptException {
		for (Object value : propMap.values()) {
			if (value instanceof AutoCloseable) {
				try {
					((AutoCloseable) value).close();
				} catch (Exception e) {
					throw new ScriptException(e);
				}
			}
		}
		propMap.clear();
	}

	public boolean clearViewCache(String scriptClassName) {
		// The value under scriptClassName is taken as a list of view cache ids. Each id's entry is
		// removed, the list entry itself stays, and the result is true in every case.
		@SuppressWarnings("unchecked")
		List<String> viewCacheIds = (List<String>) get(scriptClassName);
		if (viewCacheIds != null) {
			for (String viewCacheId : viewCacheIds) {
				propMap.remove(viewCacheId.toLowerCase());
			}
		}
		return true;
	}

}
