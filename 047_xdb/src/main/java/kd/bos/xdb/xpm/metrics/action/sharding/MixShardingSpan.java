/*
 * Collects the table sets that one routing produced at each stage: the main strategy, the PK
 * lookup, each spare strategy and each index lookup. It also holds the final mixed result and
 * prints everything as a single action span.
 */
package kd.bos.xdb.xpm.metrics.action.sharding;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

/**
 * How the main strategy and its spares narrowed the tables of one routing.
 */
public class MixShardingSpan {
	private final ShardingStrategy strategy;
	private final boolean mix;
	private ShardingGroupTable[] main;
	private ShardingGroupTable[] pk;
	private ShardingGroupTable[] mixed;
	/**
	 * LinkedHashMaps keep strategies in the order they were put in; callers fill them through the
	 * getters.
	 */
	private final Map<ShardingStrategy, ShardingGroupTable[]> spareMap = new LinkedHashMap<>();
	private final Map<ShardingStrategy, ShardingGroupTable[]> indexMap = new LinkedHashMap<>();

	public MixShardingSpan(ShardingStrategy strategy, boolean mix) {
		this.strategy = strategy;
		this.mix = mix;
	}

	public void setMain(ShardingGroupTable[] main) {
		this.main = main;
	}

	public void setPK(ShardingGroupTable[] pk) {
		this.pk = pk;
	}

	public void setMixed(ShardingGroupTable[] mixed) {
		this.mixed = mixed;
	}

	public Map<ShardingStrategy, ShardingGroupTable[]> getSpareMap() {
		return spareMap;
	}

	public Map<ShardingStrategy, ShardingGroupTable[]> getIndexMap() {
		return indexMap;
	}

	@Override
	public String toString() {
		// Stage arrays print in full, showing null for any stage never set, while the spare and
		// index stages print only as counts.
		return "sharding " + strategy + (mix ? " mix" : "") + " main=" + Arrays.toString(main) + " pk="
				+ Arrays.toString(pk) + " spare=" + spareMap.size() + " index=" + indexMap.size() + " -> "
				+ Arrays.toString(mixed);
	}
}
