package kd.bos.xdb.tablemanager;

/**
 * Index names of derived tables: the original's index name with the table's suffix, since some
 * databases (PostgreSQL) want index names unique per schema.
 */
public final class AliasManager {
	private static final AliasManager instance = new AliasManager();
	private static final int max_length = 60;

	public static AliasManager get() {
		return instance;
	}

	public String getIndexAliasName(String table, String indexName) {
		TableName tn = TableName.of(table);
		if (tn.isOriginalTable()) {
			return indexName;
		}
		String suffix = tn.toString().substring(tn.getOriginalName().length() + 1);
		String base = indexName;
		int p = base.lastIndexOf("_x");
		if (p > 0 && base.indexOf('$') < 0 && base.substring(p + 2).matches("[0-9a-z]+")) {
			base = base.substring(0, p);
		}
		String alias = base + "_x" + suffix;
		if (alias.length() > max_length) {
			alias = "idx_" + Integer.toHexString(base.hashCode()) + "_x" + suffix;
		}
		return alias;
	}
}
