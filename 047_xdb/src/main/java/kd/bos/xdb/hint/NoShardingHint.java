package kd.bos.xdb.hint;

/**
 * The comment that tells XDB to run a SQL as it is, on the table it names.
 */
public final class NoShardingHint {
	private static final String HINT = "/*XDB:NOSHARDING*/";

	private NoShardingHint() {
	}

	public static String genNoShardingSQL(String sql) {
		if (isNoShardingSQL(sql)) {
			return sql;
		}
		return HINT + sql;
	}

	public static boolean isNoShardingSQL(String sql) {
		return sql != null && sql.contains(HINT);
	}

	public static String removeNoShardingSQL(String sql) {
		if (!isNoShardingSQL(sql)) {
			return sql;
		}
		return sql.replace(HINT, "");
	}
}
