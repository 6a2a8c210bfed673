/*
 * Reads and writes the rows of t_cbs_archi_subtask that belong to one split task, one row per
 * table move of a given type. It loads the rows still waiting, counts the rows not yet successful,
 * checks whether a row already exists for a table, and inserts new rows as unexecuted. Every
 * status change goes through setStatus. setStatus adds the allowed prior statuses to the WHERE
 * clause, so the returned row count tells the caller whether the change happened: 1 means the row
 * moved, and 0 means it was absent or in another status.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSubTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * The table moves of the split tasks, in t_cbs_archi_subtask. Status changes are compare-and-set on
 * the current status.
 */
public class ArchiveSubTaskRepositoryImpl implements ArchiveSubTaskRepository {

    /**
     * Shared instance; the class has no fields, so one object serves every caller.
     */
    public static final ArchiveSubTaskRepositoryImpl instance = new ArchiveSubTaskRepositoryImpl();

    @Override
    public List<ArchiveSubTaskEntity> loadUnexecutedSubTaskList(long splitTaskId, ArchiveSubTaskTypeEnum type) {
        // Only UNEXECUTED rows are selected, so a row claimed by updateSubTaskExecuting drops out
        // of later loads; order by fid keeps the list order stable between calls.
        String sql = "select fid,fsplittaskid,fentitynumber,fmvtable,ftasktype,ftaskstatus,fprogresssign from t_cbs_archi_subtask"
                + " where fsplittaskid = ? and ftasktype = ? and ftaskstatus = ? order by fid";
        return DB.query(DBRoute.base, sql, new Object[]{splitTaskId, type.getKey(), ArchiveTaskStatusEnum.UNEXECUTED.getKey()}, rs -> {
            List<ArchiveSubTaskEntity> ret = new ArrayList<>();
            while (rs.next()) {
                ArchiveSubTaskEntity e = new ArchiveSubTaskEntity();
                e.setId(rs.getLong(1));
                e.setSplittaskid(rs.getLong(2));
                e.setEntitynumber(rs.getString(3));
                e.setMvtable(rs.getString(4));
                e.setTasktype(ArchiveSubTaskTypeEnum.from(rs.getString(5)));
                e.setTaskstatus(ArchiveTaskStatusEnum.from(rs.getString(6)));
                e.setProgresssign(rs.getString(7));
                ret.add(e);
            }
            return ret;
        });
    }

    @Override
    public long countSubTaskUnclosed(long splitTaskId, ArchiveSubTaskTypeEnum type) {
        // Every status other than SUCCESS is counted, so FAILED, EXECUTING and UNEXECUTED rows all
        // keep the split task open; 0 means every row of that type succeeded or none exist.
        String sql = "select count(*) from t_cbs_archi_subtask where fsplittaskid = ? and ftasktype = ? and ftaskstatus <> ?";
        return DB.query(DBRoute.base, sql, new Object[]{splitTaskId, type.getKey(), ArchiveTaskStatusEnum.SUCCESS.getKey()},
                rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Override
    public boolean checkExistsSubTask(long splitTaskId, String mvtable, ArchiveSubTaskTypeEnum type) {
        // The match ignores status, so a failed row still counts as existing; checking this before
        // insertSubTask keeps one row per split task, table and type.
        String sql = "select count(*) from t_cbs_archi_subtask where fsplittaskid = ? and fmvtable = ? and ftasktype = ?";
        return DB.query(DBRoute.base, sql, new Object[]{splitTaskId, mvtable, type.getKey()},
                rs -> rs.next() && rs.getLong(1) > 0);
    }

    @Override
    public void insertSubTask(long splitTaskId, String mvtable, String entitynumber, ArchiveSubTaskTypeEnum type) {
        String sql = "insert into t_cbs_archi_subtask(fid,fsplittaskid,fentitynumber,fmvtable,ftasktype,ftaskstatus,fcreatetime)"
                + " values (?,?,?,?,?,?,?)";
        // The id comes from ID.genLongId, the status starts at UNEXECUTED, and fprogresssign is
        // left unset.
        DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql, true, true), new Object[]{ID.genLongId(), splitTaskId,
                entitynumber, mvtable, type.getKey(), ArchiveTaskStatusEnum.UNEXECUTED.getKey(), new Date()});
    }

    /**
     * Builds "... where fid = ? and ftaskstatus in(?,?)" with one placeholder per from status.
     * With no from status there is no status condition, and the update happens whatever the row
     * holds. For example, to EXECUTING from UNEXECUTED gives the params [EXECUTING key, now, id,
     * UNEXECUTED key]. Returns the number of rows updated.
     */
    private int setStatus(long subTaskId, ArchiveTaskStatusEnum to, ArchiveTaskStatusEnum... from) {
        StringBuilder sql = new StringBuilder("update t_cbs_archi_subtask set ftaskstatus = ?, fmodifytime = ? where fid = ?");
        // Three fixed params (new status, time, id) plus one per allowed prior status.
        List<Object> params = new ArrayList<>(3 + from.length);
        params.add(to.getKey());
        params.add(new Date());
        params.add(subTaskId);
        if (from.length > 0) {
            sql.append(" and ftaskstatus in(");
            for (int i = 0; i < from.length; i++) {
                sql.append(i == 0 ? "?" : ",?");
                params.add(from[i].getKey());
            }
            sql.append(')');
        }
        return DB.update(DBRoute.base, sql.toString(), params.toArray());
    }

    @Override
    public int updateSubTaskExecuting(long subTaskId) {
        // Only a row still UNEXECUTED moves, so of two callers claiming the same row, one gets 1
        // and the other gets 0.
        return setStatus(subTaskId, ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.UNEXECUTED);
    }

    @Override
    public int updateSubTaskSuccess(long subTaskId) {
        // Success is reached only from EXECUTING; a row that was never claimed, or has already
        // failed, returns 0.
        return setStatus(subTaskId, ArchiveTaskStatusEnum.SUCCESS, ArchiveTaskStatusEnum.EXECUTING);
    }

    @Override
    public int setSubTaskFailedBySubTaskId(long subTaskId) {
        // No prior status is given, so FAILED is written whatever the current status, SUCCESS
        // included.
        return setStatus(subTaskId, ArchiveTaskStatusEnum.FAILED);
    }
}
