/*
 * Resolves the sharding tables for a statement by intersecting the results of a main strategy and
 * its spare strategies. The main invoker runs first; spare invokers are fetched afterwards and
 * sorted into a pk slot, an index list and an other list. Each strategy that matches a condition
 * narrows a map of tables keyed by name, and the search stops as soon as one or no table remains.
 * Metric spans and flags are recorded when the collector enables them.
 */
package kd.bos.xdb.sharding.strategy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.strategy.spare.IndexPKSpareStrategy;
import kd.bos.xdb.sharding.strategy.spare.IndexSpareStrategy;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.metrics.action.sharding.MixShardingSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

final class MixShardingGroupTables {

	/**
	 * The collector is taken when the object is built; mss is created per call, only when action
	 * metrics are enabled, and read back in shardingGroups.
	 */
	private MetricsCollector mc = MetricsCollector.getCurrent();
	private MixShardingSpan mss = null;
	private boolean pm = mc.isPerformanceMetricEnabled();

	/**
	 * Spare invokers sorted by strategy type, filled by addSpareInvoker; each stays null until a
	 * pair of its kind arrives.
	 */
	private ShardingGroupsInovker pkInvoker;
	private List<ShardingGroupsInovker> indexInvokers;
	private List<ShardingGroupsInovker> spareInvokers;

	private final ShardingGroupsInovker mainInvoker;

	private final ShardingStrategy mainShardingStrategy;

	/**
	 * Spare pairs are fetched only when the main strategy does not settle the result; the nested
	 * supplier gives what to return when the intersection is empty.
	 */
	private final Supplier<List<Pair<ShardingGroupsInovker, ShardingStrategy>>> spareInvokersSP;
	private final Supplier<Supplier<ShardingGroupTable[]>> noneTableShardingResultSP;

	MixShardingGroupTables(ShardingStrategy mainShardingStrategy, ShardingGroupsInovker mainInvoker,
			Supplier<List<Pair<ShardingGroupsInovker, ShardingStrategy>>> spareInvokersSP,
			Supplier<Supplier<ShardingGroupTable[]>> noneTableShardingResultSP) {
		this.mainInvoker = mainInvoker;
		this.mainShardingStrategy = mainShardingStrategy;
		this.spareInvokersSP = spareInvokersSP;
		this.noneTableShardingResultSP = noneTableShardingResultSP;
	}

	/**
	 * A later pk pair replaces an earlier one, while index and other spares accumulate in arrival
	 * order.
	 */
	private void addSpareInvoker(ShardingGroupsInovker sgi, ShardingStrategy spareStrategy) {
		if (spareStrategy instanceof IndexPKSpareStrategy) {
			pkInvoker = sgi;
		} else if (spareStrategy instanceof IndexSpareStrategy) {
			if (indexInvokers == null) {
				indexInvokers = new ArrayList<>(2);
			}
			indexInvokers.add(sgi);
		} else {
			if (spareInvokers == null) {
				spareInvokers = new ArrayList<>(4);
			}
			spareInvokers.add(sgi);
		}
	}

	public ShardingGroupTable[] shardingGroups() throws SQLException {
		ShardingGroupTable[] ret = doShardingGroups();

		// A single prototype table as the answer is reported as a full sharding condition.
		if (pm && ret.length == 1 && TableName.of(ret[0].getShardingTable()).isPrototypeTable()) {
			mc.performanceMetric().setFullShardingCondition(true);
		}

		if (mss != null) {
			mss.setMixed(ret);
		}
		return ret;
	}

	private ShardingGroupTable[] doShardingGroups() throws SQLException {
		boolean am = mc.isActionMetricEnabled();
		if (am) {
			mss = new MixShardingSpan(mainShardingStrategy, true);
			mc.actionMetric().stat(mss);
		}
		// 策略之间是AND(交运算)的关系.只要解析出来的分表小于2,即可完全确定好哪一张表(哪个分组的那一张表)

		Pair<Boolean, Supplier<ShardingGroupTable[]>> pair = mainInvoker.shardingGroups();
		Supplier<ShardingGroupTable[]> mainSP = pair.getValue();
		boolean initGroupTableMap = false;
		ShardingGroupTable[] ret = null;

		Map<String, ShardingGroupTable> groupTableMap = new HashMap<>();

		// The key says whether the strategy matched a sharding condition; its table supplier is
		// invoked only then.
		if (pair.getKey().booleanValue()) {
			ShardingGroupTable[] sgts = mainSP.get();
			if (am) {
				mss.setMain(sgts);
			}

			ret = merge(groupTableMap, sgts, true);
			if (ret != null) {
				return ret;
			}
			initGroupTableMap = true;
		}

		// smap maps each invoker back to its strategy, used only to label results in the span.
		Map<ShardingGroupsInovker, ShardingStrategy> smap = null;
		if (am) {
			smap = new HashMap<>(8);
			for (Pair<ShardingGroupsInovker, ShardingStrategy> pp : spareInvokersSP.get()) {
				addSpareInvoker(pp.getKey(), pp.getValue());
				smap.put(pp.getKey(), pp.getValue());
			}
		} else {
			for (Pair<ShardingGroupsInovker, ShardingStrategy> pp : spareInvokersSP.get()) {
				addSpareInvoker(pp.getKey(), pp.getValue());
			}
		}

		// Narrowing order is the pk spare, then the other spares, then the index spares; each hit
		// intersects with what earlier hits left.
		if (pkInvoker != null) {
			pair = pkInvoker.shardingGroups();
			if (pair.getKey().booleanValue()) {
				if (pm) {
					mc.performanceMetric().setUsePK(true);
				}

				ShardingGroupTable[] sgts = pair.getValue().get();
				if (am) {
					mss.setPK(sgts);
				}

				ret = merge(groupTableMap, sgts, !initGroupTableMap);
				if (ret != null) {
					return ret;
				}
				if (!initGroupTableMap) {
					initGroupTableMap = true;
				}
			}
		}

		if (spareInvokers != null) {
			for (ShardingGroupsInovker spareInvoker : spareInvokers) {
				pair = spareInvoker.shardingGroups();
				if (pair.getKey().booleanValue()) {
					if (pm) {
						mc.performanceMetric().setPartShardingCondition(true);
					}

					ShardingGroupTable[] sgts = pair.getValue().get();
					if (am) {
						mss.getSpareMap().put(smap.get(spareInvoker), sgts);
					}

					ret = merge(groupTableMap, sgts, !initGroupTableMap);
					if (ret != null) {
						return ret;
					}
					if (!initGroupTableMap) {
						initGroupTableMap = true;
					}
				}
			}
		}

		// Index spares are skipped when the current SQL feature reports an index field update.
		if (indexInvokers != null && !mc.sqlFeature().isDoUpdateIndexField()) {
			for (ShardingGroupsInovker spareInvoker : indexInvokers) {
				pair = spareInvoker.shardingGroups();
				if (pair.getKey().booleanValue()) {
					if (pm) {
						mc.performanceMetric().setUseIndex(true);
					}

					ShardingGroupTable[] sgts = pair.getValue().get();
					if (am) {
						mss.getIndexMap().put(smap.get(spareInvoker), sgts);
					}

					ret = merge(groupTableMap, sgts, !initGroupTableMap);
					if (ret != null) {
						return ret;
					}
					if (!initGroupTableMap) {
						initGroupTableMap = true;
					}
				}
			}
		}

		// No strategy matched, so ret is still null and the main strategy's full result is used.
		if (!initGroupTableMap) {// 没有任何策略命中分表条件
			if (ret == null) {
				ret = mainSP.get();
				if (am) {
					mss.setMain(ret);
				}
			}
			return ret;
		}

		// Two or more tables survived every intersection.
		return groupTableMap.values().toArray(new ShardingGroupTable[groupTableMap.size()]);
	}

	/**
	 * The first hit fills the map by sharding table name; later hits keep only names they also
	 * return. Example: main gives t1,t2,t3 and pk gives t2,t4, so only t2 remains and is returned.
	 * Null means several tables remain and narrowing continues.
	 */
	private ShardingGroupTable[] merge(Map<String, ShardingGroupTable> groupTableMap, ShardingGroupTable[] gs,
			boolean initGroupTableMap) throws SQLException {
		if (initGroupTableMap) {// 首个命中的策略,填充结果
			for (ShardingGroupTable g : gs) {
				groupTableMap.put(g.getShardingTable(), g);
			}
		} else {
			List<String> shardingTables = new ArrayList<>(gs.length);
			for (ShardingGroupTable g : gs) {
				shardingTables.add(g.getShardingTable());
			}
			groupTableMap.keySet().removeIf(k -> !shardingTables.contains(k));
		}

		if (groupTableMap.isEmpty()) {
			// An empty intersection ends the search with the none-table result.
			return noneTableShardingResultSP.get().get();
		}

		if (groupTableMap.size() == 1) {
			return groupTableMap.values().toArray(new ShardingGroupTable[groupTableMap.size()]);
		}
		return null;

	}

	interface ShardingGroupsInovker {

		Pair<Boolean, Supplier<ShardingGroupTable[]>> shardingGroups() throws SQLException;

	}

}
