/*
 * Builds IN and NOT IN predicates with one ? placeholder per parameter.
 */
package kd.bos.xdb.util;

/**
 * Builds small SQL fragments.
 */
public final class SQLUtil {
	private SQLUtil() {
	}

	public static String inSQL(String field, int n) {
		return field + " in (" + marks(n) + ')';
	}

	public static String notInSQL(String field, int n) {
		return field + " not in (" + marks(n) + ')';
	}

	/**
	 * inSQL("id", 3) gives id in (?,?,?), while an n of 0 gives empty parentheses.
	 */
	private static String marks(int n) {
		StringBuilder sb = new StringBuilder(n * 2);
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		return sb.toString();
	}
}
