/*
 * Layers a transaction-scoped cache over a parent, one level deeper. Reads check the local
 * per-type maps and fall back to the parent on a miss. Removals and clears apply to both caches at
 * once, while locally stored entries reach the parent only when close runs. On close, unless
 * setRollbacked(true) was called, flushCache copies each non-empty type map into the parent.
 * Because currentIsTXBound returns true here, it also copies them into every ancestor up the
 * getParent chain, and the onClosed callback runs either way.
 */
package kd.bos.xdb.cache.tx;

import java.util.Map;

import kd.bos.xdb.cache.AbstractCache;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.RollbackableCache;
import kd.bos.xdb.util.Closeable;

public class TXCache extends AbstractCache implements RollbackableCache {

	private final Cache parent;
	private boolean rollbacked;
	protected final Closeable onClosed; // 清理资源的回调

	public TXCache(Cache parent, Closeable onClosed) {
		this.parent = parent;
		this.onClosed = onClosed;
		this.level = parent.getLevel() + 1;
	}

	@Override
	public Object get(String type, Object key) {
		Object value = getTypeMap(type).get(key);
		// A stored null cannot be told apart from a miss, so it also falls back to the parent.
		if (value == null) {
			value = this.parent.get(type, key);
		}
		return value;
	}

	@Override
	public void close() {
		if (!this.rollbacked) {
			flushCache();
		}
		this.onClosed.close();
	}

	private void flushCache() {
		if (this.maps.isEmpty()) {
			return;
		}

		// Every cache on the chain must be an AbstractCache, or this cast throws
		// ClassCastException; the loop stops when getParent returns null.
		AbstractCache cc = (AbstractCache) this.parent;
		if (currentIsTXBound()) {
			do {
				for (Map.Entry<String, Map<Object, Object>> entry : maps.entrySet()) {
					Map<Object, Object> map = entry.getValue();
					if (!map.isEmpty()) {
						cc.getTypeMap(entry.getKey()).putAll(map);
					}
				}
				cc = (AbstractCache) cc.getParent();
			} while (cc != null);
		} else {
			for (Map.Entry<String, Map<Object, Object>> entry : maps.entrySet()) {
				Map<Object, Object> map = entry.getValue();
				if (!map.isEmpty()) {
					cc.getTypeMap(entry.getKey()).putAll(map);
				}
			}
		}
	}

	/**
	 * 标记cache是否与当前事务绑定，默认绑定；绑定时关闭会将数据写入所有上级cache。
	 */
	protected boolean currentIsTXBound() {
		return true;
	}

	@Override
	public final Cache getParent() {
		return this.parent;
	}

	@Override
	public void remove(String type, Object key) {
		getTypeMap(type).remove(key);
		this.parent.remove(type, key);
	}

	@Override
	public void clear(String type) {
		this.maps.remove(type);
		this.parent.clear(type);
	}

	@Override
	public void clearAll() {
		this.maps.clear();
		this.parent.clearAll();
	}

	@Override
	public boolean isRollbacked() {
		return rollbacked;
	}

	@Override
	public void setRollbacked(boolean rollbacked) {
		this.rollbacked = rollbacked;
	}
}
