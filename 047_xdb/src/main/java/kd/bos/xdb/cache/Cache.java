package kd.bos.xdb.cache;

import kd.bos.xdb.util.Closeable;

/**
 * A cache of typed maps (type -> key -> value); caches nest, a child reads through to its parent.
 */
public interface Cache extends Closeable {

	Object get(String type, Object key);

	void set(String type, Object key, Object value);

	void remove(String type, Object key);

	void clear(String type);

	void clearAll();

	/**
	 * The most entries the type keeps.
	 */
	void initCacheSize(String type, int size);

	int getLevel();

	Cache getParent();
}
