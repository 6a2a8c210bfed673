/*
 * Maps a filter operator and a sharding value to the sharding table indexes the filter can reach.
 * All-eq arrays are cached per length, and small predicates sort operators into explicit equality,
 * explicit inequality or range. One filterShardingTable overload compares numeric indexes parsed
 * from table names. The other compares string field keys derived from map keys through a
 * GetFieldKey callback.
 */
package kd.bos.xdb.sharding.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.tablemanager.TableName;

public final class FilterTypeUtil {

	private FilterTypeUtil() {
	}

	/**
	 * Cache of all-eq arrays keyed by length; callers share the cached arrays, so writing into a
	 * returned array changes it for every later caller.
	 */
	private static Map<Integer, FilterType[]> ftsMap = new ConcurrentHashMap<>();
	static {
		// 预先缓存较小长度的eq数组
		for (int i = 1; i < 10; i++) {
			getEqFilterTypes(i);
		}
	}

	/**
	 * Two threads may both miss and build an array; the later put replaces the earlier one, and
	 * both hold only eq.
	 */
	public static FilterType[] getEqFilterTypes(int n) {
		FilterType[] fts = ftsMap.get(n);
		if (fts == null) {
			fts = new FilterType[n];
			for (int i = 0; i < n; i++) {
				fts[i] = FilterType.eq;
			}
			ftsMap.put(n, fts);
		}
		return fts;
	}

	public static boolean isExplicit(FilterType ft) {
		return ft == FilterType.eq|| ft == FilterType.in_range;
	}

	public static boolean isExplicitNot(FilterType ft) {
		return ft == FilterType.not_eq || ft == FilterType.not_in_range;
	}

	public static boolean isRange(FilterType t) {
		return t == FilterType.eq || t == FilterType.not_eq || t == FilterType.gt || t == FilterType.ge
				|| t == FilterType.lt || t == FilterType.le || t == FilterType.between_and || t == FilterType.not_between_and
				|| t == FilterType.in_range || t == FilterType.not_in_range;
	}

	/**
	 * Also true for an empty array, since the loop never finds a non-explicit entry.
	 */
	public static boolean isEquals(FilterType[] fts) {
		for (FilterType ft : fts) {
			if (!isExplicit(ft)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotEquals(FilterType[] fts) {
		for (FilterType ft : fts) {
			if (ft != FilterType.not_eq && ft != FilterType.not_in_range) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Parses each table name to its numeric sharding index, keeping input order.
	 */
	private static List<Long> getShardingIndexies(String[] shardingTables) {
		List<Long> indexies = new ArrayList<>(shardingTables.length);
		for (String shardingTable : shardingTables) {
			indexies.add(Long.valueOf(TableName.of(shardingTable).getShardingIndex()));
		}
		return indexies;
	}

	/**
	 * eq and in_range return just the given index, even when no listed table has it; the range
	 * operators drop indexes outside the bound. Example: tables indexed 1..5 with shardingIndex 3
	 * give ge {3,4,5}, le {1,2,3}, and gt {4,5}, or {3,4,5} for dates.
	 */
	public static long[] filterShardingTable(String[] shardingTables, FilterType ft, long shardingIndex,
			boolean isDateType) {
		List<Long> indexies = getShardingIndexies(shardingTables);
		switch (ft) {
		case eq:
		case in_range:
			return new long[] { shardingIndex };
		case ge:
			// Iterates a copy because removing from the list being looped over would throw. The
			// long argument boxes to Long, so remove(Object) deletes by value, not by position.
			for (long index : new ArrayList<>(indexies)) {
				if (index < shardingIndex) {
					indexies.remove(index);
				}
			}
			break;
		case gt:
			if (isDateType) {
				for (long index : new ArrayList<>(indexies)) {
					if (index < shardingIndex) {
						indexies.remove(index);
					}
				}
			} else {
				for (long index : new ArrayList<>(indexies)) {
					if (index <= shardingIndex) {
						indexies.remove(index);
					}
				}
			}
			break;
		case le:
			for (long index : new ArrayList<>(indexies)) {
				if (index > shardingIndex) {
					indexies.remove(index);
				}
			}
			break;
		case lt:
			if (isDateType) {
				for (long index : new ArrayList<>(indexies)) {
					if (index > shardingIndex) {
						indexies.remove(index);
					}
				}
			} else {
				for (long index : new ArrayList<>(indexies)) {
					if (index >= shardingIndex) {
						indexies.remove(index);
					}
				}
			}
			break;
		case not_eq:
		case not_in_range:
			// For date keys, inequality narrows nothing and every table is returned.
			if (!isDateType) {
				indexies.remove(shardingIndex);
			}
			break;
		default:
			throw new UnsupportedOperationException(
					BosRes.get("bos-xdb", "FilterTypeUtil_1", "代码错误,不应跑到这里:FilterType={0}", ft));
		}
		long[] ret = new long[indexies.size()];
		for (int i = 0, n = indexies.size(); i < n; i++) {
			ret[i] = indexies.get(i);
		}
		return ret;
	}

	/**
	 * Collects map values whose field key passes ft against each value. Results for several values
	 * are concatenated, so one table can appear more than once: keys giving field keys "a" and
	 * "b", with eq and values {"a","a"}, return the "a" table twice.
	 */
	public static long[] filterShardingTable(Map<String, Long> shardingKeyIndexMap, FilterType ft, String[] values,
			boolean isDateType, GetFieldKey gk) {
		List<Long> list = new ArrayList<>(4);
		String filterValue;
		int cmp;
		Set<Map.Entry<String, Long>> entrySet = shardingKeyIndexMap.entrySet();
		for (String value : values) {
			switch (ft) {
			case eq:
			case in_range:
				for (Map.Entry<String, Long> entry : entrySet) {
					if (value.equals(gk.getFieldKey(entry.getKey()))) {
						list.add(entry.getValue());
					}
				}
				break;
			case ge:
				for (Map.Entry<String, Long> entry : entrySet) {
					cmp = gk.getFieldKey(entry.getKey()).compareTo(value);
					if (cmp >= 0) {
						list.add(entry.getValue());
					}
				}
				break;
			case gt:
				for (Map.Entry<String, Long> entry : entrySet) {
					cmp = gk.getFieldKey(entry.getKey()).compareTo(value);
					// For dates, a key equal to the value also counts, as in the index overload.
					if (cmp > 0 || (isDateType && cmp == 0)) {
						list.add(entry.getValue());
					}
				}
				break;
			case le:
				for (Map.Entry<String, Long> entry : entrySet) {
					cmp = gk.getFieldKey(entry.getKey()).compareTo(value);
					if (cmp <= 0) {
						list.add(entry.getValue());
					}
				}
				break;
			case lt:
				for (Map.Entry<String, Long> entry : entrySet) {
					cmp = gk.getFieldKey(entry.getKey()).compareTo(value);
					if (cmp < 0 || (isDateType && cmp == 0)) {
						list.add(entry.getValue());
					}
				}
				break;
			case not_eq:
			case not_in_range:
				if (!isDateType) {
					for (Map.Entry<String, Long> entry : entrySet) {
						if (!value.equals(gk.getFieldKey(entry.getKey()))) {
							list.add(entry.getValue());
						}
					}
				}
				break;
			case like:
				for (Map.Entry<String, Long> entry : entrySet) {
					filterValue = gk.getFieldKey(entry.getKey());
					// like keeps a table when the filter value contains its field key as a
					// substring; not_like keeps the others.
					if (value.contains(filterValue)) {
						list.add(entry.getValue());
					}
				}
				break;
			case not_like:
				for (Map.Entry<String, Long> entry : entrySet) {
					filterValue = gk.getFieldKey(entry.getKey());
					if (!value.contains(filterValue)) {
						list.add(entry.getValue());
					}
				}
				break;
			default:
				throw new UnsupportedOperationException(
						BosRes.get("bos-xdb", "FilterTypeUtil_1", "代码错误,不应跑到这里:FilterType={0}", ft));
			}
		}
		long[] ret = new long[list.size()];
		int i = 0;
		for (Long v : list) {
			ret[i++] = v;
		}
		return ret;
	}

	/**
	 * Turns a map key into the field key compared against filter values.
	 */
	public interface GetFieldKey {
		String getFieldKey(String key);
	}

}
