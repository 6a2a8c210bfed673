/*
 * Detects a null comparison written as IS NULL or IS NOT NULL, ignoring case, and only then
 * reports the SQL via Audit.auditDirect; otherwise audit returns false.
 */
package kd.bos.audit.sql;

import kd.bos.audit.Audit;

/**
 * SQL审计器: 禁止null作为过滤条件
 *
 */
public class ForbidNullFilter implements SqlAuditor {
	@Override
	public boolean audit(String sql) {
		if (withNullFilter(sql)) {
			return Audit.auditDirect(audit_names, 1, 0L, 0L, sql);
		}
		return false;
	}

	private static boolean withNullFilter(String sql) {
		String part = sql.toLowerCase();
		// Only the last " null" is checked: "where a is not null" cuts to "where a is not", then
		// to "where a is", which matches.
		int p1 = part.lastIndexOf(" null");
		if (p1 > 0) {
			part = part.substring(0, p1).trim();
			if (part.endsWith(" is")) {
				return true;
			} else if (part.endsWith(" not")) {
				part = part.substring(0, part.length() - 4).trim();
				if (part.endsWith(" is")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 是否需要过滤含null条件的SQL语句
	 * 
	 * @return true 是 / false 否
	 */
	@Override
	public boolean enable() {
		return Audit.isEnable(audit_names);
	}

	/**
	 * 模块审计管理项列表
	 */
	public static final String audit_names = "sql,sql_null_filter";
}
