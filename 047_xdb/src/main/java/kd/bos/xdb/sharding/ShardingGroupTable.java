package kd.bos.xdb.sharding;

import kd.bos.xdb.tablemanager.TableName;

/**
 * One sharding index of a table group: the main table and its children share it. The prototype
 * group stands for "no table matches" (an empty table with the same columns).
 */
public final class ShardingGroupTable {
	private final String table;
	private final long shardingIndex;
	private final boolean prototype;

	private ShardingGroupTable(String table, long shardingIndex, boolean prototype) {
		this.table = table;
		this.shardingIndex = shardingIndex;
		this.prototype = prototype;
	}

	public static ShardingGroupTable of(String table, long shardingIndex) {
		return new ShardingGroupTable(table, shardingIndex, false);
	}

	public static ShardingGroupTable prototype(String table) {
		return new ShardingGroupTable(table, -1, true);
	}

	public long getShardingIndex() {
		return shardingIndex;
	}

	public boolean isPrototype() {
		return prototype;
	}

	public String getShardingTable() {
		return getShardingTable(table);
	}

	/**
	 * The physical table of another table of the group at this index.
	 */
	public String getShardingTable(String groupTable) {
		TableName tn = TableName.of(groupTable);
		return prototype ? tn.getPrototypeTable() : tn.getShardingTable(shardingIndex);
	}

	@Override
	public String toString() {
		return getShardingTable();
	}
}
