package kd.bos.algo.dataset.join;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.util.ArrayKey;

/**
 * The rows of a store by their join key: the value of a single key column, or an ArrayKey of
 * several (looked up by an ArrayKey or a plain value array).
 */
public class NestInnerIndex {

	private final int[] columns;
	private final Map<Object, List<Row>> index = new LinkedHashMap<>();

	public NestInnerIndex(int[] columns) {
		this.columns = columns;
	}

	public void build(Store store) {
		Iterator<Row> iter = store.getRowIterator();
		while (iter.hasNext()) {
			Row row = ((AbstractRow) iter.next()).persist();
			Object key;
			if (columns.length == 1) {
				key = row.get(columns[0]);
			} else {
				Object[] keys = new Object[columns.length];
				for (int i = 0; i < keys.length; i++) {
					keys[i] = row.get(columns[i]);
				}
				key = new ArrayKey(keys);
			}
			index.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
		}
	}

	/**
	 * The rows of a key, or null when none has it.
	 */
	public Iterator<Row> get(Object key) {
		if (key instanceof Object[]) {
			key = new ArrayKey((Object[]) key);
		}
		List<Row> rows = index.get(key);
		return rows == null ? null : rows.iterator();
	}

	public Iterator<Object> keyIter() {
		return index.keySet().iterator();
	}
}
