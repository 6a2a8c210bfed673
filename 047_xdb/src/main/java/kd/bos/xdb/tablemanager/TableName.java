package kd.bos.xdb.tablemanager;

/**
 * The names of a sharded table's physical tables, all derived from the original (logical) name:
 * sharding tables t$0, t$1 ..., the prototype t$p (empty, the model of new sharding tables), the
 * snapshot of the original t$o, the PK index table t$pk, moving tables t$m&lt;index&gt; and the map
 * tables t$map and t$amap.
 */
public final class TableName {
	private static final char SEP = '$';
	private final String originalName;
	private final String suffix;

	private TableName(String name) {
		name = name.trim().toLowerCase();
		int p = name.indexOf(SEP);
		if (p == -1) {
			originalName = name;
			suffix = null;
		} else {
			originalName = name.substring(0, p);
			suffix = name.substring(p + 1);
		}
	}

	public static TableName of(String name) {
		return new TableName(name);
	}

	public String getOriginalName() {
		return originalName;
	}

	/** The table name as given (lower case, suffix kept), as the sharding manager's table notices name it. */
	public String getAliasName() {
		return suffix == null ? originalName : originalName + SEP + suffix;
	}

	public String getShardingTable(long shardingIndex) {
		return originalName + SEP + shardingIndex;
	}

	public String getPrototypeTable() {
		return originalName + SEP + 'p';
	}

	public String getOriginalsnapTable() {
		return originalName + SEP + 'o';
	}

	public String getPKTable() {
		return originalName + SEP + "pk";
	}

	/**
	 * A negative index gives the moving table of the whole table.
	 */
	public String getMovingTable(long shardingIndex) {
		return originalName + SEP + 'm' + (shardingIndex < 0 ? "" : String.valueOf(shardingIndex));
	}

	public String getMapTable() {
		return originalName + SEP + "map";
	}

	public String getArchiveTableNameMapTable() {
		return originalName + SEP + "amap";
	}

	/**
	 * The index of a sharding table name, -1 for any other name.
	 */
	public long getShardingIndex() {
		return isShardingTable() ? Long.parseLong(suffix) : -1;
	}

	public long getMovingIndex() {
		if (isMovingTable() && suffix.length() > 1) {
			return Long.parseLong(suffix.substring(1));
		}
		return -1;
	}

	public boolean isOriginalTable() {
		return suffix == null;
	}

	public boolean isShardingTable() {
		return suffix != null && !suffix.isEmpty() && suffix.chars().allMatch(Character::isDigit);
	}

	public boolean isPrototypeTable() {
		return "p".equals(suffix);
	}

	public boolean isPKTable() {
		return "pk".equals(suffix);
	}

	public boolean isMovingTable() {
		return suffix != null && suffix.startsWith("m") && suffix.substring(1).chars().allMatch(Character::isDigit);
	}

	@Override
	public String toString() {
		return suffix == null ? originalName : originalName + SEP + suffix;
	}
}
