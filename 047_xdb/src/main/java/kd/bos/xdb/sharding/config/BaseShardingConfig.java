/*
 * Holds the state every sharding config shares: an options object, a free-form attribute map, the
 * children map that child configs fill in themselves, and a nesting level that subclasses set.
 */
package kd.bos.xdb.sharding.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

abstract class BaseShardingConfig implements ShardingConfig {

	private final ShardingConfigOptions options = new ShardingConfigOptions();
	private final Map<String, Object> attrMap = new HashMap<>();
	protected final Map<String, ShardingConfig> childrenConfigMap = new HashMap<>();
	protected int level;

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAttribute(String attr) {
		// The cast is unchecked, so a wrong target type fails only where the caller uses the
		// value.
		return (T) attrMap.get(attr);
	}

	@Override
	public <T> void setAttribute(String attr, T value) {
		// Storing null removes the key, so a null value and an absent attribute look the same.
		if (value == null) {
			attrMap.remove(attr);
		} else {
			attrMap.put(attr, value);
		}
	}

	@Override
	public Map<String, ShardingConfig> getChildrenConfigMap() {
		return Collections.unmodifiableMap(childrenConfigMap);
	}

	@Override
	public final ShardingConfigOptions getOptions() {
		return options;
	}

	@Override
	public int getLevel() {
		return level;
	}
}
