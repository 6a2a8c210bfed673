package kd.bos.audit.sql;

import kd.bos.audit.Audit;

/**
 * SQL审计约束: 禁止带条件的快速属性
 *
 */
public class ForbidExpressPropertyFilter {
	/**
	 * 模块审计管理项列表, 模块隔开用逗号(,)
	 */
	public static final String audit_names = "sql,sql_express_property_filter";

	/**
	 * 禁止带条件的快速属性检测
     * @param withExpressPropertyFilterSQL 不合规SQL
     * @return 审计结果
	 */
	public static boolean audit(String withExpressPropertyFilterSQL) {
        // Nothing is inspected here; the caller has already judged the SQL to break the rule, and
        // this only records it.
        return Audit.auditDirect(audit_names, 1, 0L, 0L, withExpressPropertyFilterSQL);
    }
	
	/**
	 * 是否需要禁止带条件的快速属性检测
	 * @return true 是 / false 否
	 */
	public static boolean isEnable() {
		return Audit.isEnable(audit_names);
	}

}
