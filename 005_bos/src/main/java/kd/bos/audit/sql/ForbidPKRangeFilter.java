package kd.bos.audit.sql;

import kd.bos.audit.Audit;

/**
 * SQL审计约束: 禁止主键范围过滤(>或<或BETWEEN)
 *
 */
public class ForbidPKRangeFilter {
	/**
	 * 模块审计管理项列表, 模块隔开用逗号(,)
	 */
	public static final String audit_names = "sql,sql_pk_range_filter";

	/**
	 * 基于主键范围过滤(ID>?、ID<?、ID BETWEEN ? AND ?)的检测方法
	 * @param withPKRangeFilterSQL 含基于主键范围过滤的SQL
     * @return 审计结果
	 */
	public static boolean audit(String withPKRangeFilterSQL) {
        // No range detection happens here; the caller passes SQL it has already found to filter on
        // a key range.
        return Audit.auditDirect(audit_names, 1, 0L, 0L, withPKRangeFilterSQL);
    }
	
	/**
	 * 是否需要基于主键范围过滤检测
	 * @return true 是 / false 否
	 */
	public static boolean isEnable() {
		return Audit.isEnable(audit_names);
	}
}
