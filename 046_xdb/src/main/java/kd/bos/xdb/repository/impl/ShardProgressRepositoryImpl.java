/*
 * The reads fetch id, table, index, total and sign per row, ordered by shard index, through one
 * private reader. Each status change is a single update built by update, keyed either on one row
 * (fid) or on every row of a task (ftaskid). Its where clause lists the statuses the change is
 * allowed from. A row that has already moved to another status is not matched, so two callers
 * racing on the same row cannot both change it, and the returned count shows how many rows took
 * the change.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.service.ActionUtil;

/**
 * Reads and moves the status of the rows of t_cbs_shard_progress; a status change happens only
 * from the statuses it is allowed from and returns the rows changed.
 */
public class ShardProgressRepositoryImpl implements ShardProgressRepository {

    public static final ShardProgressRepositoryImpl instance = new ShardProgressRepositoryImpl();

    /**
     * The trailing space lets callers append "where ..." directly. The column order fixes the
     * positional reads in load.
     */
    private static final String SELECT = "select fid,fshard_table,fshard_index,fshard_total_record,fprogresssign from t_cbs_shard_progress ";

    @Override
    public List<ShardProgressEntity> loadUnexecutedProgressList(long taskId, String entityNumber) {
        List<Object> params = new ArrayList<>();
        // Only UNEXECUTED and SUSPENDED rows are returned, which are the statuses updateExecuting
        // accepts as sources, so every row loaded here can be claimed.
        StringBuilder sql = new StringBuilder(SELECT).append("where ftaskid = ? and ftaskstatus in (?,?)");
        params.add(taskId);
        params.add(ShardTaskStatusEnum.UNEXECUTED.getKey());
        params.add(ShardTaskStatusEnum.SUSPENDED.getKey());
        // A null entityNumber drops the entity filter and returns the pending rows of every entity
        // in the task.
        if (entityNumber != null) {
            sql.append(" and fentitynumber = ?");
            params.add(entityNumber);
        }
        // The order by is appended last so it follows the optional entity filter.
        return load(sql.append(" order by fshard_index").toString(), params.toArray());
    }

    @Override
    public List<ShardProgressEntity> loadProgressList(long taskId) {
        return load(SELECT + "where ftaskid = ? order by fshard_index", new Object[] { taskId });
    }

    @Override
    public ShardProgressEntity loadProgress(long id, String entityNumber) {
        // The row must match both the id and the entity number. An id stored under another entity
        // gives null.
        List<ShardProgressEntity> list = load(SELECT + "where fid = ? and fentitynumber = ?", new Object[] { id, entityNumber });
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public int setProgressPause(long id) {
        // Only rows that are not started or running can be paused. For example, a SUCCESS row
        // stays SUCCESS and 0 is returned.
        return setStatus(id, ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.EXECUTING);
    }

    @Override
    public int setProgressContinue(long id) {
        // Paused or suspended rows go back to UNEXECUTED, so loadUnexecutedProgressList picks them
        // up again.
        return setStatus(id, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.SUSPENDED);
    }

    @Override
    public int setProgressTerminated(long id) {
        // EXECUTING and SUCCESS are not listed, so a running or finished row is not terminated by
        // this call.
        return setStatus(id, ShardTaskStatusEnum.TERMINATED, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.PAUSE,
                ShardTaskStatusEnum.SUSPENDED, ShardTaskStatusEnum.FAILED);
    }

    @Override
    public int setProgressUnexecuted(long id) {
        // This resets a row from PAUSE, SUSPENDED, TERMINATED or FAILED. Running and succeeded
        // rows are left as they are.
        return setStatus(id, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.SUSPENDED,
                ShardTaskStatusEnum.TERMINATED, ShardTaskStatusEnum.FAILED);
    }

    @Override
    public int setProgressSuspended(long id) {
        // Only a running or paused row can be suspended.
        return setStatus(id, ShardTaskStatusEnum.SUSPENDED, ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.PAUSE);
    }

    @Override
    public int setProgressSuspendedByTaskId(long taskId) {
        // This acts on every row of the task at once. The result is the total number of rows
        // moved, which can be 0.
        return setStatusByTask(taskId, ShardTaskStatusEnum.SUSPENDED, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.EXECUTING,
                ShardTaskStatusEnum.PAUSE);
    }

    @Override
    public int setProgressFailedByTaskId(long taskId) {
        return setStatusByTask(taskId, ShardTaskStatusEnum.FAILED, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.EXECUTING,
                ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.SUSPENDED);
    }

    @Override
    public int updateProgressSuccess(long id) {
        // Success is recorded only from UNEXECUTED or EXECUTING. A row paused or terminated in the
        // meantime keeps its status and 0 comes back.
        return setStatus(id, ShardTaskStatusEnum.SUCCESS, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.EXECUTING);
    }

    @Override
    public int updateExecuting(long id) {
        // This works as a claim. If two workers try the same row, the second sees EXECUTING,
        // matches nothing and gets 0.
        return setStatus(id, ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.SUSPENDED);
    }

    /**
     * Counts the task's progress rows that have neither succeeded nor been terminated.
     */
    @Override
    public long countProgressUnclosed(long taskId) {
        String sql = ActionUtil.wrapSQL("select count(1) from t_cbs_shard_progress where ftaskid = ? and ftaskstatus not in (?,?)", true, true);
        // count(1) always returns one row, and the 0 fallback covers an empty result set.
        return DB.query(DBRoute.base, sql,
                new Object[] { taskId, ShardTaskStatusEnum.SUCCESS.getKey(), ShardTaskStatusEnum.TERMINATED.getKey() },
                rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    private List<ShardProgressEntity> load(String sql, Object[] params) {
        return DB.query(DBRoute.base, ActionUtil.wrapSQL(sql, true, true), params, rs -> {
            List<ShardProgressEntity> ret = new ArrayList<>();
            while (rs.next()) {
                ShardProgressEntity pe = new ShardProgressEntity();
                pe.setId(rs.getLong(1));
                pe.setShardTable(rs.getString(2));
                pe.setShardIndex(rs.getLong(3));
                pe.setShardTotalRecord(rs.getLong(4));
                pe.setProgresssign(rs.getString(5));
                ret.add(pe);
            }
            return ret;
        });
    }

    private int setStatus(long id, ShardTaskStatusEnum to, ShardTaskStatusEnum... from) {
        return update("fid", id, to, from);
    }

    private int setStatusByTask(long taskId, ShardTaskStatusEnum to, ShardTaskStatusEnum... from) {
        return update("ftaskid", taskId, to, from);
    }

    private int update(String keyField, long key, ShardTaskStatusEnum to, ShardTaskStatusEnum... from) {
        // keyField is only ever the fixed text "fid" or "ftaskid", passed by the two private
        // callers; all values go in as bound parameters. For example, setProgressPause(7) builds
        // "... where fid = ? and ftaskstatus in (?,?)" with params [PAUSE key, 7, UNEXECUTED key,
        // EXECUTING key].
        StringBuilder sql = new StringBuilder("update t_cbs_shard_progress set ftaskstatus = ? where ").append(keyField).append(" = ? and ftaskstatus in (");
        // Slot 0 holds the new status and slot 1 the key. The source statuses follow in the same
        // order as the placeholders appended in the loop.
        Object[] params = new Object[from.length + 2];
        params[0] = to.getKey();
        params[1] = key;
        for (int i = 0; i < from.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params[i + 2] = from[i].getKey();
        }
        sql.append(')');
        return DB.update(DBRoute.base, ActionUtil.wrapSQL(sql.toString(), true, true), params);
    }
}
