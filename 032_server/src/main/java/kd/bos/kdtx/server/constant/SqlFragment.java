/*
 * Holds one reusable SQL WHERE fragment that selects exceptional transaction rows, with timeout
 * and retry limits taken from TransCoordinatorConfig.
 */
package kd.bos.kdtx.server.constant;

import kd.bos.kdtx.server.config.TransCoordinatorConfig;

public class SqlFragment {
    /**
     * Built once at class initialization, so later property changes are ignored. It uses aliases
     * trs and rs, which the enclosing query must define. With defaults it contains "DATEADD(now(),
     * -1800) > trs.fcreate_time" and "rs.fcommit_retry_count < 5". Its top-level ORs mean a caller
     * adding other conditions must wrap it in parentheses.
     */
    public static final String EXCEPTIONAL_CONDITION = "( trs.fstatus = 1 AND "
            + "(DATEADD(now(), -" + TransCoordinatorConfig.getTaskPrepareTimeout() + ") > trs.fcreate_time)"
            + ") OR ( "
            + "trs.fstatus in (2, 7) AND "
            + "(DATEADD(now(), -" + TransCoordinatorConfig.getTaskCommitTimeout() + ") > trs.fupdate_time) AND "
            + "rs.fcommit_retry_count < " + TransCoordinatorConfig.getTaskCommitRetryMax() + " AND "
            + "rs.ftrigger_type = 1 "
            + ") OR ( "
            + "trs.fstatus in (3, 6) AND "
            + "(DATEADD(now(), -" + TransCoordinatorConfig.getTaskRollbackTimeout() + ") > trs.fupdate_time) AND "
            + "rs.frollback_retry_count < " + TransCoordinatorConfig.getTaskRollbackRetryMax() + " AND "
            + "rs.ftrigger_type = 1 "
            + ")";
}
