/*
 * Reads and updates rows of the t_cbs_shard_task table through DB on the base route, turning each
 * row into a ShardTaskEntity and moving a task's status, node and warning fields from one state to
 * the next. Every write is a conditional update whose where clause names both the task id and the
 * expected current status or node. The returned row count therefore tells the caller whether the
 * move happened: 0 means the row was missing or already in another state. loadTaskList builds the
 * select that the other load methods narrow with a where fragment, and setTaskstatus builds the
 * status update that updateExecuting and setNextTaskstatus share.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.enums.ShardTaskWarningStatusEnum;
import kd.bos.xdb.repository.ShardTaskRepository;

public class ShardTaskRepositoryImpl implements ShardTaskRepository {

    /**
     * Shared instance; the class holds no fields, so one object can serve every caller.
     */
    public static final ShardTaskRepositoryImpl instance = new ShardTaskRepositoryImpl();

    @Override
    public List<ShardTaskEntity> loadUnexecutedTaskList(String condition) {
        StringBuilder sql = new StringBuilder();
        // Pending tasks are those in UNEXECUTED or PAUSE status; a caller's condition is joined
        // after this with and, so it must be a bare predicate without its own where.
        sql.append(" where ftaskstatus in('").append(ShardTaskStatusEnum.UNEXECUTED.getKey());
        sql.append("','").append(ShardTaskStatusEnum.PAUSE.getKey()).append("')");
        // A null condition loads every unexecuted or paused task.
        if (condition != null) {
            sql.append(" and ").append(condition);
        }

        return loadTaskList(sql.toString());
    }

    @Override
    public ShardTaskEntity loadUnexecutedTask(String entityNumber) {
        // 转义单引号，防止拼接到SQL字面量中被注入
        String condition = " fentitynumber = '" + String.valueOf(entityNumber).replace("'", "''") + "' ";
        // A null entityNumber becomes the text null through String.valueOf; when several pending
        // tasks share the entity number only the first row is returned, and the query sets no
        // order.
        List<ShardTaskEntity> ret = this.loadUnexecutedTaskList(condition);
        return ret.isEmpty() ? null : ret.get(0);
    }

    /**
     * Appends condition verbatim after the from clause, so it must begin with where (as loadTask
     * and loadUnexecutedTaskList supply) or be null to load every row.
     */
    public List<ShardTaskEntity> loadTaskList(String condition) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select ");
        sql.append(" fid,fentitynumber,ftasktype,ftasknode,ftaskstatus,fwarningstatus,fstarttime,fendtime,fcount,frunnode, ");
        sql.append(" fprogress,fprogressdesc,fprogresssign,fcreatetime,fmodifytime,ftotal_record,fmoving_record,fconfigid ");
        sql.append(" from t_cbs_shard_task ");

        if (condition != null) {
            sql.append(condition);
        }

        // Columns are read by 1-based position in the select's order, so these indexes must change
        // together with the column list above.
        return DB.query(DBRoute.base, sql.toString(), rs -> {
            List<ShardTaskEntity> ret = new ArrayList<>(100);
            while (rs.next()) {
                ShardTaskEntity taskEntity = new ShardTaskEntity();
                taskEntity.setId(rs.getLong(1));
                taskEntity.setEntitynumber(rs.getString(2));
                // Stored text codes are turned into enum values by each enum's from method.
                taskEntity.setTasktype(ShardTaskTypeEnum.from(rs.getString(3)));
                taskEntity.setTasknode(ShardTaskNodeEnum.from(rs.getString(4)));
                taskEntity.setTaskstatus(ShardTaskStatusEnum.from(rs.getString(5)));
                taskEntity.setWarningstatus(ShardTaskWarningStatusEnum.from(rs.getString(6)));
                taskEntity.setStarttime(rs.getTimestamp(7));
                taskEntity.setEndtime(rs.getTimestamp(8));
                // JDBC getInt and getLong return 0 for SQL null, so a null count, record total or
                // config id reads as 0.
                taskEntity.setCount(rs.getInt(9));
                taskEntity.setRunnode(rs.getString(10));
                taskEntity.setProgress(rs.getString(11));
                taskEntity.setProgressdesc(rs.getString(12));
                taskEntity.setProgresssign(rs.getString(13));
                taskEntity.setCreatetime(rs.getTimestamp(14));
                taskEntity.setModifytime(rs.getTimestamp(15));
                taskEntity.setTotalRecord(rs.getLong(16));
                taskEntity.setMovingRecord(rs.getLong(17));
                taskEntity.setConfigid(rs.getLong(18));

                ret.add(taskEntity);
            }
            return ret;
        });
    }

    @Override
    public ShardTaskEntity loadTask(long taskId) {
        // taskId is a long, so concatenating it cannot break the statement; an id with no row
        // gives null.
        String condition = " where fid = " + taskId + " ";
        List<ShardTaskEntity> ret = this.loadTaskList(condition);
        return ret.isEmpty() ? null : ret.get(0);
    }

    /**
     * 设置任务记录的下一个阶段名称
     * <p>
     * update t_cbs_shard_task set ftasknode = ?, fwarningstatus = ? where
     * fid = ? and ftasknode = ?
     * <p>
     * 
     * @param taskId
     *            任务记录ID
     * @param curNode
     *            当前阶段值
     * @param nextNode
     *            下一个阶段值
     * @return
     */
    @Override
    public int setNextTaskNode(long taskId, ShardTaskNodeEnum curNode, ShardTaskNodeEnum nextNode) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_task ");
        sql.append(" set ftasknode = ?, fwarningstatus = ? ");
        // Matching on curNode makes the move a compare-and-set: if another caller has already
        // advanced the node, no row matches and 0 is returned; every successful node change also
        // resets the warning status to NORMAL.
        sql.append(" where fid = ? and ftasknode = ? ");
        return DB.update(DBRoute.base, sql.toString(),
            new Object[] { nextNode.getKey(), ShardTaskWarningStatusEnum.NORMAL.getKey(), taskId, curNode.getKey() });
    }

    /**
     * 修改任务关联的任务记录为超时状态
     * <p>
     * UPDATE t_cbs_shard_task set fwarningstatus = ?,ftaskstatus = ?
     * where fid = ? and ftasknode = ? and ftaskstatus = ?
     * <p>
     * 
     * @param taskId任务编号
     * @param curNode
     *            当前阶段值
     * @return
     */
    @Override
    public int setTaskWarningstatus(long taskId, ShardTaskNodeEnum curNode) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_task ");
        sql.append(" set fwarningstatus = ?, ftaskstatus = ? ");
        // Only an EXECUTING task still on curNode is marked TIMEOUT and put back to UNEXECUTED,
        // which makes it visible again to loadUnexecutedTaskList.
        sql.append(" where fid = ? and ftasknode = ? and ftaskstatus = ? ");
        return DB.update(DBRoute.base, sql.toString(),
            new Object[] { ShardTaskWarningStatusEnum.TIMEOUT.getKey(), ShardTaskStatusEnum.UNEXECUTED.getKey(), taskId,
                curNode.getKey(), ShardTaskStatusEnum.EXECUTING.getKey() });
    }

    /**
     * Pauses an EXECUTING task only while its node is SLICEANALYSIS or DATAMOVE; in any other node
     * or status nothing matches and 0 is returned.
     */
    @Override
    public int setTaskPause(long taskId) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_task ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where fid = ? and ftaskstatus = ? and ftasknode in(?,?)");
        return DB.update(DBRoute.base, sql.toString(),
            new Object[] { ShardTaskStatusEnum.PAUSE.getKey(), taskId, ShardTaskStatusEnum.EXECUTING.getKey(),
                ShardTaskNodeEnum.SLICEANALYSIS.getKey(), ShardTaskNodeEnum.DATAMOVE.getKey() });
    }

    /**
     * Returns a SUSPENDED or FAILED task to UNEXECUTED so the pending-task loads pick it up again;
     * any other status is left alone and 0 is returned.
     */
    @Override
    public int setTaskContinue(long taskId) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_task ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where fid = ? and ftaskstatus in(?,?)");
        return DB.update(DBRoute.base, sql.toString(),
            new Object[] { ShardTaskStatusEnum.UNEXECUTED.getKey(), taskId, ShardTaskStatusEnum.SUSPENDED.getKey(),
                ShardTaskStatusEnum.FAILED.getKey() });
    }

    /**
     * Ends a SUSPENDED or FAILED task as TERMINATED; an executing or paused task must first reach
     * one of those two statuses.
     */
    @Override
    public int setTaskTerminated(long taskId) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_task ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where fid = ? and ftaskstatus in(?,?)");
        return DB.update(DBRoute.base, sql.toString(),
            new Object[] { ShardTaskStatusEnum.TERMINATED.getKey(), taskId, ShardTaskStatusEnum.SUSPENDED.getKey(),
                ShardTaskStatusEnum.FAILED.getKey() });
    }

    /**
     * Resets an EXECUTING or PAUSE task to UNEXECUTED; unlike setTaskContinue it accepts running
     * states, not stopped ones.
     */
    @Override
    public int setTaskUnexecuted(long taskId) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_task ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where fid = ? and ftaskstatus in(?,?)");
        return DB.update(DBRoute.base, sql.toString(),
            new Object[] { ShardTaskStatusEnum.UNEXECUTED.getKey(), taskId, ShardTaskStatusEnum.EXECUTING.getKey(),
                ShardTaskStatusEnum.PAUSE.getKey() });
    }

    /**
     * Moves an EXECUTING or PAUSE task to SUSPENDED, after which setTaskContinue or
     * setTaskTerminated can act on it.
     */
    @Override
    public int setTaskSuspended(long taskId) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_task ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where fid = ? and ftaskstatus in(?,?)");
        return DB.update(DBRoute.base, sql.toString(),
            new Object[] { ShardTaskStatusEnum.SUSPENDED.getKey(), taskId, ShardTaskStatusEnum.EXECUTING.getKey(),
                ShardTaskStatusEnum.PAUSE.getKey() });
    }

    /**
     * 修改任务记录的状态为正在执行,并记录开始时间
     * <p>
     * update t_cbs_shard_task set ftaskstatus = ?, fmodifytime = ?, frunnode = ?
     * , fstarttime = ? where fid = ? and ftaskstatus = ?
     * <p>
     * 
     * @param taskId
     *            任务记录ID
     * @param frunnode运行的节点名
     * @return
     */
    @Override
    public int updateExecuting(long taskId, String frunnode) {
        // The start time is stamped, the run node is stored only when frunnode is non-empty, and
        // the update succeeds only from UNEXECUTED.
        return this.setTaskstatus(taskId, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.EXECUTING, frunnode, true,
            false);
    }

    /**
     * 修改任务记录的状态为执行成功,并记录结束时间
     * <p>
     * update t_cbs_shard_task set ftaskstatus = ?,fwarningstatus = ?, fmodifytime = ?
     * , fendtime = ? where fid = ? and ftaskstatus = ?
     * <p>
     * 
     * @param taskId
     *            任务记录ID
     * @return
     */
    @Override
    public int updateSuccess(long taskId) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_task ");
        sql.append(" set ftaskstatus = ?,fwarningstatus = ?, fmodifytime = ? ");
        sql.append(", fendtime = ? ");
        sql.append(" where fid = ? and ftaskstatus = ? ");

        List<Object> paramList = new ArrayList<Object>();
        paramList.add(ShardTaskStatusEnum.SUCCESS.getKey());
        paramList.add(ShardTaskWarningStatusEnum.NORMAL.getKey());
        // Modify time and end time get separate Date objects, so they can differ by a few
        // milliseconds.
        paramList.add(new Date());
        paramList.add(new Date());
        paramList.add(taskId);
        // Only an EXECUTING task can be marked SUCCESS, and its warning status is reset to NORMAL
        // in the same statement.
        paramList.add(ShardTaskStatusEnum.EXECUTING.getKey());

        Object[] params = paramList.toArray();
        return DB.update(DBRoute.base, sql.toString(), params);
    }

    @Override
    public int setNextTaskstatus(long taskId, ShardTaskStatusEnum curTaskstatus, ShardTaskStatusEnum nextTaskstatus) {
        // Plain status move: no run node, start or end time, only fmodifytime besides the status.
        return this.setTaskstatus(taskId, curTaskstatus, nextTaskstatus, null, false, false);
    }

    /**
     * 修改任务记录的状态
     * <p>
     * update t_cbs_shard_task set ftaskstatus = ?,fmodifytime = ?
     * [, frunnode = ?][, fstarttime = ?][, fendtime = ?] where fid = ? and ftaskstatus = ?
     * <p>
     * 
     * @param taskId
     *            任务记录ID
     * @param curTaskstatus
     *            当前状态
     * @param nextTaskstatus
     *            修改后的状态
     * @param frunnode运行的节点名
     * @param isStart
     *            是否记录开始时间
     * @param isEnd
     *            是否记录结束时间
     * @return
     */
    private int setTaskstatus(long taskId, ShardTaskStatusEnum curTaskstatus, ShardTaskStatusEnum nextTaskstatus,
                              String frunnode, boolean isStart, boolean isEnd) {

        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_task ");
        sql.append(" set ftaskstatus = ?,fmodifytime = ? ");

        // The optional set clauses here and the parameters below are added under the same
        // conditions and in the same order; if they drift apart, the placeholders bind to the
        // wrong values.
        if (!StringUtils.isEmpty(frunnode)) {
            sql.append(", frunnode = ? ");
        }
        if (isStart) {
            sql.append(", fstarttime = ? ");
        }
        if (isEnd) {
            sql.append(", fendtime = ? ");
        }

        sql.append(" where fid = ? and ftaskstatus = ? ");

        List<Object> paramList = new ArrayList<Object>();
        paramList.add(nextTaskstatus.getKey());
        paramList.add(new Date());

        // Example: frunnode n1, isStart true, isEnd false gives the parameters [next key, now, n1,
        // now, taskId, current key] for ftaskstatus, fmodifytime, frunnode, fstarttime, fid and
        // ftaskstatus.
        if (!StringUtils.isEmpty(frunnode)) {
            paramList.add(frunnode);
        }
        if (isStart) {
            paramList.add(new Date());
        }
        if (isEnd) {
            paramList.add(new Date());
        }

        // The id and the expected current status fill the two where placeholders, which always
        // come last.
        paramList.add(taskId);
        paramList.add(curTaskstatus.getKey());

        Object[] params = paramList.toArray();
        return DB.update(DBRoute.base, sql.toString(), params);
    }

}
