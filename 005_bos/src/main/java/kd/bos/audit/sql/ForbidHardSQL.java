package kd.bos.audit.sql;

import kd.bos.audit.Audit;

/**
 * SQL审计约束: SQL硬编码
 *
 */
public class ForbidHardSQL {
	/**
	 * 模块审计管理项列表, 模块隔开用逗号(,)
	 */
	public static final String audit_names = "sql,hard_sql";

	/**
	 * 禁止硬编码SQL
	 * @param hardSQL 硬编码SQL
     * @return 审计结果
	 */
	public static boolean audit(String hardSQL) {
        // Records the given SQL as is; deciding that it is hard-coded is left to the caller.
        return Audit.auditDirect(audit_names, 1, 0L, 0L, hardSQL);
    }
	
	/**
	 * 是否需要SQL硬编码检测
	 * @return true 是 / false 否
	 */
	public static boolean isEnable() {
		return Audit.isEnable(audit_names);
	}
}
