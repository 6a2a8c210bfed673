/*
 * Keeps sharding configs keyed by table name and notifies listeners when the set changes. Each
 * mutation locks the map and recomputes the read-only snapshot and enabled flag via
 * onShardingConfigChanged before firing listener callbacks. getConfigs(tableName) resolves a table
 * to its whole group: the root config followed by its descendants, level by level. Group removal
 * and replacement rely on that lookup.
 */
package kd.bos.xdb.sharding.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;

public class DefaultShardingConfigProvider implements ShardingConfigProvider {
	/**
	 * tableName:config
	 */
	private Map<String, ShardingConfig> map = new ConcurrentHashMap<>();
	private List<ShardingConfigListener> scls = new ArrayList<>();
	private String contextKey;
	private volatile boolean hasEnabledShardingConfig;
	/**
	 * Replaced wholesale on every change, so getConfigs() returns a consistent snapshot without
	 * locking.
	 */
	private Set<ShardingConfig> configCache = Collections.emptySet();

	@Override
	public Set<ShardingConfig> getConfigs() {
		return configCache;
	}

	@Override
	public ShardingConfig getConfig(String tableName) {
		// Lookups lower-case the name, while add methods key by getTable() exactly as each config
		// returns it.
		return map.get(tableName.toLowerCase());
	}

	@Override
	public List<ShardingConfig> getConfigs(String tableName) {
		// Finds the first config for the table, climbs getParent() to the root, then repeatedly
		// collects configs whose parent was found in the previous round. With main M, child A and
		// grandchild B, looking up B's table yields [M, A, B]. An unknown table yields an empty
		// list.
		Set<ShardingConfig> configSet = new HashSet<>(map.values());
		ShardingConfig sc = null;
		tableName = tableName.toLowerCase();
		for (ShardingConfig config : configSet) {
			if (config.getTable().equals(tableName)) {
				sc = config;
				break;
			}
		}
		List<ShardingConfig> ret = new ArrayList<>(1);
		if (sc != null) {
			while (sc instanceof ChildrenTableConfig) {
				sc = ((ChildrenTableConfig) sc).getParent();
			}
			// Null here means a child chain ended without a parent.
			if (sc == null) {
				throw new IllegalArgumentException(
						BosRes.get("bos-xdb", "DefaultShardingConfigProvider_0", "{0}未找到主表配置。", tableName));
			}
			ret.add(sc);
			List<ShardingConfig> parent = new ArrayList<>(ret);
			List<ShardingConfig> nextRoundParent;
			while (!parent.isEmpty()) {
				nextRoundParent = new ArrayList<>();
				// Order within one level follows HashSet iteration, so it is not fixed.
				for (ShardingConfig config : configSet) {
					if (config instanceof ChildrenTableConfig
							&& parent.contains(((ChildrenTableConfig) config).getParent())) {
						ret.add(config);
						nextRoundParent.add(config);
					}
				}
				parent = nextRoundParent;
			}
		}
		return ret;
	}

	@Override
	public void addConfig(ShardingConfig sc) {
		synchronized (map) {
			// A config for an already-mapped table replaces the old one, and only onAdded fires.
			map.put(sc.getTable(), sc);
			onShardingConfigChanged();
			fireOnAdded(sc);
		}
	}

	@Override
	public void addConfigs(ShardingConfig... scs) {
		synchronized (map) {
			for (ShardingConfig sc : scs) {
				map.put(sc.getTable(), sc);
			}
			onShardingConfigChanged();
			fireOnAdded(scs);
		}
	}

	@Override
	public ShardingConfig removeConfig(String tableName) {
		ShardingConfig config;
		synchronized (map) {
			config = map.remove(tableName.toLowerCase());
			if (config != null) {
				// The removed config's strategy caches are cleared before listeners hear of the
				// removal.
				config.getShardingStrategy().clearCache();
				onShardingConfigChanged();
				fireOnRemoved(config);
			}
		}
		return config;
	}

	@Override
	public List<ShardingConfig> removeConfigs(String tableName) {
		List<ShardingConfig> removed;
		synchronized (map) {
			removed = getConfigs(tableName);
			if (!removed.isEmpty()) {
				for (ShardingConfig sc : removed) {
					map.remove(sc.getTable());
					sc.getShardingStrategy().clearCache();
				}
				onShardingConfigChanged();
				fireOnRemoved(removed.toArray(new ShardingConfig[removed.size()]));
			}
		}
		return removed;
	}

	@Override
	public void clearConfig() {
		synchronized (map) {
			if (!map.isEmpty()) {
				// The values are copied to an array before clear() so that listeners still receive
				// the removed configs.
				ShardingConfig[] scs = map.values().toArray(new ShardingConfig[map.size()]);
				for (ShardingConfig sc : scs) {
					sc.getShardingStrategy().clearCache();
				}
				map.clear();
				onShardingConfigChanged();
				fireOnRemoved(scs);
			}
		}
	}

	@Override
	public void addShardingConfigListener(ShardingConfigListener scl) {
		scls.add(scl);
	}

	@Override
	public void removeShardingConfigListener(ShardingConfigListener scl) {
		scls.remove(scl);
	}

	@Override
	public void setContextKey(String contextKey) {
		this.contextKey = contextKey;
	}

	@Override
	public String getContextKey() {
		return this.contextKey;
	}

	@Override
	public boolean hasEnabledShardingConfig() {
		return hasEnabledShardingConfig;
	}

	private void fireOnAdded(ShardingConfig... scs) {
		// Each listener gets all affected configs in one call.
		if (!scls.isEmpty()) {
			for (ShardingConfigListener scl : scls) {
				scl.onAdded(scs);
			}
		}
	}

	private void fireOnRemoved(ShardingConfig... scs) {
		if (!scls.isEmpty()) {
			for (ShardingConfigListener scl : scls) {
				scl.onRemoved(scs);
			}
		}
	}

	private void onShardingConfigChanged() {
		Set<ShardingConfig> set = new HashSet<>(map.values());
		boolean anyEnabled = false;
		// The scan stops at the first enabled config.
		for (ShardingConfig sc : set) {
			if (sc.isEnabled()) {
				anyEnabled = true;
				break;
			}
		}
		this.configCache = Collections.unmodifiableSet(set);
		this.hasEnabledShardingConfig = anyEnabled;
	}

	@Override
	public void replaceConfigs(String tableName, ShardingConfig... scs) {
		tableName = tableName.toLowerCase();
		synchronized (map) {
			// The table's whole group, its main config and all descendants, is replaced.
			List<ShardingConfig> removed = getConfigs(tableName);
			for (ShardingConfig config : removed) {
				map.remove(config.getTable());
				config.getShardingStrategy().clearCache();
			}
			// Listeners are told of the removals before the new configs go in, and
			// onShardingConfigChanged runs only once, after both steps.
			if (!removed.isEmpty()) {
				fireOnRemoved(removed.toArray(new ShardingConfig[removed.size()]));
			}
			for (ShardingConfig sc : scs) {
				map.put(sc.getTable(), sc);
			}
			onShardingConfigChanged();
			fireOnAdded(scs);
		}
	}

}
