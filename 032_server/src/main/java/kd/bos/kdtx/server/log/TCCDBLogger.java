/*
 * Records each coordinator action as a row in t_cbs_dtx_logs on the base DB route, with writes
 * routed through MultiDBWriteHandler. A caller inserts a row first and keeps the returned id.
 * Later it calls updateActionLog with that id to store the result and remark. Every method reads
 * TcContext.get(), so a context must be installed on the calling thread, or a NullPointerException
 * follows.
 */
package kd.bos.kdtx.server.log;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.tx.MultiDBWriteHandler;
import kd.bos.util.StringUtils;

public class TCCDBLogger {

    /**
     * Remarks longer than 1000 characters are cut to their first 1000. A logId of 0 skips the
     * update entirely.
     */
    public static void updateActionLog(long logId, ActionType actionType, int result, String remark) {

        if (!StringUtils.isEmpty(remark) && remark.length() > 1000) {
            remark = remark.substring(0, 1000);
        }

        if (0 != logId) {
            String sql;
            Object[] params;
            // For TX_BEGIN, the update also writes the xid from the current context into the row.
            if (ActionType.TX_BEGIN.equals(actionType)) {
                sql = "UPDATE t_cbs_dtx_logs " +
                        "SET " +
                        " fxid = ?, " +
                        " fremark = ?, " +
                        " fresult = ?, " +
                        " fupdate_time = NOW() " +
                        "WHERE " +
                        " fid = ?";
                params = new Object[]{ TcContext.get().getXid(), remark, result, logId };
            } else if (ActionType.BRANCH_REGISTER.equals(actionType)) {
                sql = "UPDATE t_cbs_dtx_logs " +
                        "SET " +
                        " fbranch_id = ?, " +
                        " fremark = ?, " +
                        " fresult = ?, " +
                        " fupdate_time = NOW() " +
                        "WHERE " +
                        " fid = ?";
                params = new Object[]{ TcContext.get().getBranchId(), remark, result, logId };
            } else {
                sql = "UPDATE t_cbs_dtx_logs " +
                        "SET " +
                        " fremark = ?, " +
                        " fresult = ?, " +
                        " fupdate_time = NOW() " +
                        "WHERE " +
                        " fid = ?";
                params = new Object[]{ remark, result, logId };
            }
            MultiDBWriteHandler.execute(() -> {
                return DB.execute(DBRoute.base, sql, params);
            });
        }
    }

    /**
     * Uses the context's branchId, with result 0 and an empty remark as the initial values.
     */
    public static long insertActionLog(ActionType actionType) {
        return insertActionLog(actionType, TcContext.get().getBranchId());
    }

    public static long insertActionLog(ActionType actionType, String branchId) {
        return insertActionLog(actionType, branchId, 0, "");
    }

    public static long insertActionLog(ActionType actionType, String branchId, int result, String remark) {
        String sql = "INSERT INTO t_cbs_dtx_logs (fid, fxid, fbranch_id, faction_type, ftrigger_type, fresult, fremark, fcreate_time)" +
                "VALUES (?,?,?,?,?,?,?,NOW())";
        // The id is generated before the insert, so the caller gets it back for updateActionLog.
        long id = ID.genLongId();
        Object[] params = new Object[]{id, TcContext.get().getXid(), branchId,
                actionType.getCode(), getTriggerType(), result, remark};
        MultiDBWriteHandler.execute(() -> {
            return DB.execute(DBRoute.base, sql, params);
        });
        return id;
    }

    /**
     * If both flags are set, the task trigger wins over the manual one. With neither flag set, the
     * row is marked NORMAL.
     */
    private static int getTriggerType() {
        if (TcContext.get().isTaskRetry()) {
            return TriggerType.TASK.getCode();
        } else if (TcContext.get().isManuallyRetry()) {
            return TriggerType.MANUALLY.getCode();
        } else {
            return TriggerType.NORMAL.getCode();
        }
    }
}
