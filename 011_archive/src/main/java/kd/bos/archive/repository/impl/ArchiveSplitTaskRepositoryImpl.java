/*
 * Keeps the split-task rows of t_cbs_archi_splittask on the base route. Every read goes through
 * loadList, which selects all columns for a caller-given condition and returns rows sorted by
 * fseq. Updates change a node or status only while the row still holds the expected value, and
 * they return the number of rows changed, so concurrent workers can tell whether they won a step.
 * Status changes also set fmodifytime; node changes do not.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.task.service.split.entity.PairPk;
import kd.bos.archive.task.service.split.entity.SplitInfo;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * The pages (split tasks) of the archive tasks, in t_cbs_archi_splittask. A page starts at node
 * PKINSERT, unexecuted; node and status changes are compare-and-set.
 */
public class ArchiveSplitTaskRepositoryImpl implements ArchiveSplitTaskRepository {

    public static final ArchiveSplitTaskRepositoryImpl instance = new ArchiveSplitTaskRepositoryImpl();

    /**
     * The condition is text with ? placeholders filled from params. Stored node and status keys
     * are mapped back to enums with from.
     */
    private List<ArchiveSplitTaskEntity> loadList(String condition, Object[] params) {
        String sql = "select fid,ftaskid,fentitynumber,findex,fseq,fpagesize,fheadpk,ftailpk,ftasknode,ftaskstatus,fprogresssign"
                + " from t_cbs_archi_splittask where " + condition + " order by fseq";
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<ArchiveSplitTaskEntity> ret = new ArrayList<>();
            while (rs.next()) {
                ArchiveSplitTaskEntity e = new ArchiveSplitTaskEntity();
                e.setId(rs.getLong(1));
                e.setTaskid(rs.getLong(2));
                e.setEntitynumber(rs.getString(3));
                e.setIndex(rs.getLong(4));
                e.setSeq(rs.getInt(5));
                e.setPagesize(rs.getLong(6));
                e.setHeadpk(rs.getString(7));
                e.setTailpk(rs.getString(8));
                e.setTasknode(ArchiveTaskNodeEnum.from(rs.getString(9)));
                e.setTaskstatus(ArchiveTaskStatusEnum.from(rs.getString(10)));
                e.setProgresssign(rs.getString(11));
                ret.add(e);
            }
            return ret;
        });
    }

    @Override
    public List<ArchiveSplitTaskEntity> loadUnexecutedSplitTaskList(long taskId) {
        // Pages in any status other than unexecuted are left out.
        return loadList("ftaskid = ? and ftaskstatus = ?", new Object[]{taskId, ArchiveTaskStatusEnum.UNEXECUTED.getKey()});
    }

    @Override
    public ArchiveSplitTaskEntity loadSplitTask(long splitTaskId) {
        List<ArchiveSplitTaskEntity> ret = loadList("fid = ?", new Object[]{splitTaskId});
        // Returns null when the id is unknown.
        return ret.isEmpty() ? null : ret.get(0);
    }

    @Override
    public List<ArchiveSplitTaskEntity> loadSplitTaskList(long taskId) {
        return loadList("ftaskid = ?", new Object[]{taskId});
    }

    /**
     * Pages of the task that did not succeed go back to unexecuted.
     */
    @Override
    public int setSplitTaskUnexecuted(long taskId) {
        // Every page not in SUCCESS is reset, executing pages included. Succeeded pages keep their
        // status, so loadUnexecutedSplitTaskList skips them on a rerun. Returns the number of
        // pages reset.
        String sql = "update t_cbs_archi_splittask set ftaskstatus = ?, fmodifytime = ? where ftaskid = ? and ftaskstatus <> ?";
        return DB.update(DBRoute.base, sql, new Object[]{ArchiveTaskStatusEnum.UNEXECUTED.getKey(), new Date(), taskId,
                ArchiveTaskStatusEnum.SUCCESS.getKey()});
    }

    @Override
    public int setNextTaskNode(long splitTaskId, ArchiveTaskNodeEnum fromNode, ArchiveTaskNodeEnum toNode) {
        // Compare-and-set: returns 1 if the page was still at fromNode, and 0 if another caller
        // moved it first or the id is unknown.
        String sql = "update t_cbs_archi_splittask set ftasknode = ? where fid = ? and ftasknode = ?";
        return DB.update(DBRoute.base, sql, new Object[]{toNode.getKey(), splitTaskId, fromNode.getKey()});
    }

    @Override
    public int updateSplitTaskSuccess(long splitTaskId) {
        // Only an executing page can become successful; a result of 0 means the page was not
        // executing.
        return setNextSplitTaskstatus(splitTaskId, ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.SUCCESS);
    }

    @Override
    public int setNextSplitTaskstatus(long splitTaskId, ArchiveTaskStatusEnum fromStatus, ArchiveTaskStatusEnum toStatus) {
        // Putting the from status in the where clause makes the change atomic per row. Of two
        // callers racing on one page, one gets 1 and the other gets 0.
        String sql = "update t_cbs_archi_splittask set ftaskstatus = ?, fmodifytime = ? where fid = ? and ftaskstatus = ?";
        return DB.update(DBRoute.base, sql, new Object[]{toStatus.getKey(), new Date(), splitTaskId, fromStatus.getKey()});
    }

    @Override
    public long countSplitTaskUnclosed(long taskId) {
        // Counts pages not yet successful. A result of 0 means every page succeeded or the task
        // has no pages.
        String sql = "select count(*) from t_cbs_archi_splittask where ftaskid = ? and ftaskstatus <> ?";
        return DB.query(DBRoute.base, sql, new Object[]{taskId, ArchiveTaskStatusEnum.SUCCESS.getKey()},
                rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Override
    public int updateSplitTaskExecuting(long splitTaskId) {
        // Claims an unexecuted page; a result of 1 means this caller now owns it.
        return setNextSplitTaskstatus(splitTaskId, ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskStatusEnum.EXECUTING);
    }

    /**
     * Removes all pages of the task (the argument is the task id).
     */
    @Override
    public void deleteSplitTask(long taskId) {
        // Deletes regardless of status, executing pages included.
        DB.execute(DBRoute.base, "delete from t_cbs_archi_splittask where ftaskid = ?", new Object[]{taskId});
    }

    /**
     * The pages get seq 1, 2, ... in list order, so each has its own pkm and tran tables.
     */
    @Override
    public void insertSplitTask(long taskId, String entitynumber, List<SplitInfo> infoList) {
        String sql = "insert into t_cbs_archi_splittask(fid,ftaskid,fentitynumber,findex,fseq,fpagesize,fheadpk,ftailpk,"
                + "ftasknode,ftaskstatus,fcreatetime) values (?,?,?,?,?,?,?,?,?,?,?)";
        List<Object[]> params = new ArrayList<>(infoList.size());
        // One timestamp is used for the whole batch, so all pages from one call share the same
        // creation time.
        Date now = new Date();
        int seq = 0;
        for (SplitInfo info : infoList) {
            PairPk pair = info.getPairPk();
            // ++seq numbers the pages from 1, so three SplitInfo give seq 1, 2 and 3. Head and
            // tail keys are stored with String.valueOf, so a null key is stored as the text null.
            params.add(new Object[]{ID.genLongId(), taskId, entitynumber, info.getIndex(), ++seq, info.getPageSize(),
                    String.valueOf(pair.getHeadPk()), String.valueOf(pair.getTailPk()),
                    ArchiveTaskNodeEnum.PKINSERT.getKey(), ArchiveTaskStatusEnum.UNEXECUTED.getKey(), now});
        }
        // All pages are written in a single batch call.
        DB.executeBatch(DBRoute.base, ArchiveUtil.wrapSQL(sql, true, true), params);
    }
}
