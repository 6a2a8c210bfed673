package kd.bos.audit.orm;

import kd.bos.audit.Audit;

public class NoFilterQuery {
	/**
	 * 模块审计管理项列表, 模块隔开用逗号(,)
	 */
	public static final String audit_names = "orm,orm_nofilter_query";

	/**
	 * 审计ORM查询语句是否没有条件过滤
	 * @param msg ORM查询语句
     * @return 审计结果
	 */ 
	public static boolean audit(String msg) {
	    // Passes the same name list that isEnable checks, so the switch and the recording use one
	    // key.
	    return Audit.auditDirect(audit_names, 1, 0L, 0L, msg);
    }
	
	/**
	 * 是否需要ORM无条件查询审计
	 * @return true 是 / false 否
	 */
	public static boolean isEnable() {
		return Audit.isEnable(audit_names);
	}
}
