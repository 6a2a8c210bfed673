/*
 * Turns the sharding field values of a row or filter into a key string and gives each distinct key
 * its own sharding index, stored as fkey/findex rows in the table's map table. The whole map is
 * read lazily into keyIndexMap and reused until clearCache or an allocation drops it. A key
 * missing from the map gets an index from allocate only when the sharding context asks for one.
 * allocate inserts the row under a lock and publishes a cache clean so other nodes reload.
 * ensureTableInited must have created the map table before any lookup reads it.
 */
package kd.bos.xdb.sharding.strategy.map;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.dlock.DLock;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.sharding.strategy.cache.ShardingStrategyCacheCleaner;
import kd.bos.xdb.sharding.strategy.map.mapper.HashModMapper;
import kd.bos.xdb.sharding.strategy.map.mapper.ValueMapper;
import kd.bos.xdb.util.DateUtil;

/**
 * Maps each sharding field's value (through the field's mapper) into a key and gives every
 * distinct key its own index, kept in the map table t$map. Mappers by field position in the
 * parameters: mapper.&lt;i&gt;=hashmod (parameter mod), date (parameter date.pattern, default yyyyMM)
 * or a ValueMapper class name; a field without one maps to its own value.
 */
public class MapStrategy extends AbstractShardingStrategy {
	/**
	 * Joins the mapped field values of a key; with a date mapper at position 0 and none at 1, the
	 * values (a date in March 2024, 7) give the key "202403#7".
	 */
	private static final char key_delim = '#';
	private final Map<String, String> paramMap;
	private ValueMapper[] valueMappers;
	private String[] retainIndexFields;
	/**
	 * Null means not loaded yet; clearCache and allocate reset it to force a reload from the map
	 * table.
	 */
	private volatile Map<String, Long> keyIndexMap;

	public MapStrategy(Map<String, String> paramMap) {
		this.paramMap = paramMap;
		this.valueMappers = createValueMappers(paramMap);
	}

	/**
	 * The array length is the highest mapper.<i> position plus one, so mapper.0 and mapper.2 give
	 * three slots with slot 1 left null; a non-numeric position throws NumberFormatException, and
	 * no mapper keys at all give null.
	 */
	private static ValueMapper[] createValueMappers(Map<String, String> paramMap) {
		int n = 0;
		for (String k : paramMap.keySet()) {
			if (k.startsWith("mapper.")) {
				n = Math.max(n, Integer.parseInt(k.substring(7)) + 1);
			}
		}
		if (n == 0) {
			return null;
		}
		ValueMapper[] ms = new ValueMapper[n];
		for (int i = 0; i < n; i++) {
			String m = paramMap.get("mapper." + i);
			if (m == null || m.trim().isEmpty()) {
				continue;
			}
			m = m.trim();
			if ("hashmod".equals(m)) {
				ms[i] = new HashModMapper(paramMap);
			} else if ("date".equals(m)) {
				String pattern = paramMap.getOrDefault("date.pattern", "yyyyMM");
				// Only Date values are formatted with the pattern; any other value passes through
				// unchanged.
				ms[i] = (fi, f, t, v) -> v instanceof Date ? DateUtil.getDateFormat(pattern).format((Date) v) : v;
			} else {
				try {
					// A custom mapper needs a public constructor taking the parameter map; any
					// reflective failure becomes an IllegalArgumentException naming the class.
					ms[i] = (ValueMapper) Class.forName(m).getConstructor(Map.class).newInstance(paramMap);
				} catch (ReflectiveOperationException e) {
					throw new IllegalArgumentException("MapStrategy mapper error: " + m, e);
				}
			}
		}
		return ms;
	}

	public ValueMapper[] getValueMappers() {
		return valueMappers;
	}

	public String[] getRetainIndexFields() {
		// Falls back to the configured sharding fields while no retain fields were set.
		return retainIndexFields == null ? config.getShardingFields() : retainIndexFields;
	}

	public void setRetainIndexFields(String[] retainIndexFields) {
		this.retainIndexFields = retainIndexFields;
	}

	@Override
	protected void onInitConfig() {
	}

	@Override
	public void ensureTableInited() {
		super.ensureTableInited();
		try {
			if (!XDBConfig.getTableManager().existTable(tableName.getMapTable())) {
				XDBConfig.getTableManager().createMapTable(config.getTable());
			}
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	public void clearCache() {
		super.clearCache();
		keyIndexMap = null;
	}

	/**
	 * values[i] is paired with sharding field i, so values must not outnumber the sharding fields.
	 */
	private String key(Object[] values) {
		String[] fields = config.getShardingFields();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(key_delim);
			}
			sb.append(mapValue(i, fields[i], values[i]));
		}
		return sb.toString();
	}

	private Object mapValue(int i, String field, Object value) {
		ValueMapper m = valueMappers != null && i < valueMappers.length ? valueMappers[i] : null;
		if (m == null) {
			// Unmapped dates keep second precision, so two instants in different seconds get
			// different keys; other values go through StringBuilder.append, where null becomes
			// "null".
			return value instanceof Date ? DateUtil.getDateFormat("yyyyMMddHHmmss").format((Date) value) : value;
		}
		// The mapper gets the field's declared type, or null when the field has no define.
		FieldDefine def = config.getOptions().getShardingFieldDefines(field);
		return m.mapValue(i, field, def == null ? null : def.getType(), value);
	}

	private Map<String, Long> keyIndexMap() {
		Map<String, Long> map = keyIndexMap;
		if (map == null) {
			map = new ConcurrentHashMap<>();
			// Reads the map table directly, with a no-sharding hint, inside a manage context.
			String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL("select fkey,findex from " + tableName.getMapTable()));
			try (XDBManageContext xm = XDB.get().withManageContext(); ResultSet rs = XDB.get().query(sql)) {
				while (rs.next()) {
					map.put(rs.getString(1), rs.getLong(2));
				}
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
			// The map is published only once it is fully loaded; two threads may both load, and
			// the later assignment wins.
			keyIndexMap = map;
		}
		return map;
	}

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
		// A single field under a non-explicit filter cannot name one key, so its mapped value is
		// matched against the whole map by FilterTypeUtil.
		if (values.length == 1 && !FilterTypeUtil.isExplicit(filterTypes[0])) {
			Object v = mapValue(0, config.getShardingFields()[0], values[0]);
			return FilterTypeUtil.filterShardingTable(keyIndexMap(), filterTypes[0], new String[] { String.valueOf(v) },
					isDateField(), k -> k);
		}
		String key = key(values);
		Long index = keyIndexMap().get(key);
		// An unknown key yields an empty array unless the context asks for indexes to be
		// generated.
		if (index == null && ShardingContext.get().shouldGenShardingIndex()) {
			index = allocate(key);
		}
		return index == null ? new long[0] : new long[] { index };
	}

	private boolean isDateField() {
		FieldDefine def = config.getOptions().getShardingFieldDefines(config.getShardingFields()[0]);
		return def != null && def.getType() == FieldType.DATE;
	}

	/**
	 * Gives a new key the next index, under the table's lock, and tells the other nodes.
	 */
	private long allocate(String key) {
		try {
			return DLock.lock("xdb/map/" + config.getTable(), () -> {
				// Reloading under the lock picks up keys that other nodes inserted, and the
				// recheck below keeps a key from getting two indexes.
				keyIndexMap = null;
				Map<String, Long> map = keyIndexMap();
				Long index = map.get(key);
				if (index == null) {
					// The new index is the largest in use plus one: an empty map gives 0, indexes
					// {0, 1, 4} give 5.
					long max = -1;
					for (Long v : map.values()) {
						max = Math.max(max, v);
					}
					index = max + 1;
					String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(
							"insert into " + tableName.getMapTable() + "(fkey,findex) values (?,?)"));
					try (XDBManageContext xm = XDB.get().withManageContext()) {
						XDB.get().update(sql, key, index);
					}
					map.put(key, index);
					// Other nodes drop their cached map; this node already holds the new entry.
					ShardingStrategyCacheCleaner.clean(config.getTable());
				}
				return index;
			});
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	protected boolean isExplicitFilter(FilterType filterType) {
		// With one sharding field only range filters count as explicit; with several, any explicit
		// filter does.
		if (singleShardingField) {
			return FilterTypeUtil.isRange(filterType);
		}
		return FilterTypeUtil.isExplicit(filterType);
	}

	@Override
	public String[] getAllShardingTables(boolean onlyExists) {
		if (onlyExists) {
			try {
				return XDBConfig.getTableManager().getShardingTable(config.getTable());
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
		Map<String, Long> map = keyIndexMap();
		// Copying into a HashMap takes a snapshot, and distinct keeps one table name per index.
		return new HashMap<>(map).values().stream().distinct().map(tableName::getShardingTable).toArray(String[]::new);
	}

	@Override
	public String toString() {
		return "MapStrategy" + paramMap;
	}
}
