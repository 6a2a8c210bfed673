package kd.bos.xdb.ext;

/**
 * Marks SQL as already in the database's own dialect, so the KSQL driver layer passes it through
 * untranslated.
 */
public final class KSQL {
	public static final String DIALECT_PREFIX = "/*dialect*/";

	private KSQL() {
	}

	public static String dialect(String sql) {
		if (sql.startsWith(DIALECT_PREFIX)) {
			return sql;
		}
		return DIALECT_PREFIX + sql;
	}
}
