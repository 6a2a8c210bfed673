package kd.bos.audit.sql;

import kd.bos.audit.Audit;

/**
 * SQL审计器
 *
 */
public interface SqlAuditor {
    /**
     * 审计SQL
     * @param sql 待审计SQL
     * @return 审计结果
     */
    boolean audit(String sql);

    /**
     * 判断sql审计器是否可用, 用于在审计SQL前进行判断
     *
     * @return true 是 / false 否
     */
    boolean enable();

    /**
     * 审计SQL
     *
     * @param sql
     *            待审计SQL
     */
    static void auditAll(String sql) {
        // The global audit switch gates the whole list, and each auditor's own switch is checked
        // after it.
        if (Audit.isEnable()) {
            AllSqlAuditor.audit(sql);
        }
    }
}
