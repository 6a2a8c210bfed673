/*
 * Collects one inserted row's parameter values, keyed by lower-cased field name plus the field's
 * position in the statement. Each key holds a list of values. keys() finds every position of a
 * field, ignoring case, and get() returns the values stored at one key.
 */
package kd.bos.xdb.sharding.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The values one inserted row gives its fields, reached by field name.
 */
public final class ParamsGroup {
	/**
	 * Insertion order is kept, so keys() returns a field's positions in the order they were first
	 * added.
	 */
	private final Map<ParameterKey, List<Object>> map = new LinkedHashMap<>();

	public void add(String field, int position, Object value) {
		// Repeated adds for the same field and position append to one list. The same field at
		// another position gets a separate key.
		map.computeIfAbsent(new ParameterKey(field.toLowerCase(), position), k -> new ArrayList<>(1)).add(value);
	}

	public Set<ParameterKey> keys(String field) {
		field = field.toLowerCase();
		Set<ParameterKey> ret = new LinkedHashSet<>(2);
		for (ParameterKey k : map.keySet()) {
			if (k.field.equals(field)) {
				ret.add(k);
			}
		}
		// When the field is absent, the shared immutable empty set is returned, so callers must
		// not add to it.
		return ret.isEmpty() ? Collections.emptySet() : ret;
	}

	public List<Object> get(ParameterKey key) {
		return map.get(key);
	}

	/**
	 * A field at its position in the statement.
	 */
	public static final class ParameterKey {
		private final String field;
		private final int position;

		ParameterKey(String field, int position) {
			this.field = field;
			this.position = position;
		}

		public String getField() {
			return field;
		}

		@Override
		public int hashCode() {
			// Both hashCode and equals use field and position. Two keys for the same field at
			// different positions are therefore distinct.
			return field.hashCode() * 31 + position;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof ParameterKey && ((ParameterKey) o).field.equals(field)
					&& ((ParameterKey) o).position == position;
		}

		@Override
		public String toString() {
			// A field fid at position 2 prints as fid#2.
			return field + '#' + position;
		}
	}
}
