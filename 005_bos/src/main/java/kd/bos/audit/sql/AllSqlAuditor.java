/*
 * Runs each auditor in a static list, which holds one ForbidNullFilter, against a SQL string,
 * skipping any whose enable() returns false.
 */
package kd.bos.audit.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * 判断各sql审计器是否审计SQL
 *
 */
class AllSqlAuditor {
    private static List<SqlAuditor> auditors = new ArrayList<>();

    static {
        auditors.add(new ForbidNullFilter());
    }

    static void audit(String sql) {
        for (SqlAuditor auditor : auditors) {
            if (!auditor.enable()) {
                continue;
            }
            auditor.audit(sql);
        }
    }
}
