/*
 * Tracks the progress of one archive subtask, including the table being moved and a link to the
 * main task's progress, and saves only its sign into the subtask table. Because parentSp is not
 * transient, the parent's state is serialized inside each sign. On restore, that copy is replaced
 * by the parent passed to of().
 */
package kd.bos.archive.progress;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

public class SubTaskProgress extends BaseProgress {

    private static final long serialVersionUID = 7930177781750563120L;
    
    private String movingTable;
    
    private MainTaskProgress parentSp;


    /**
     * Null, blank or unreadable signs yield a new progress. A restored one restarts timing, drops
     * the old SQL and counts one more round, so each resume raises runRound by one.
     */
    public static SubTaskProgress of(long taskId, String entitynumber, String sign, MainTaskProgress parentSp) {
        SubTaskProgress sp;
        if (sign == null || sign.trim().length() == 0) {
            sp = new SubTaskProgress();
        } else {
            try {
                // a restored progress keeps its own task id and entity, and takes the given parent
                SubTaskProgress restored = (SubTaskProgress) unserialize(sign);
                restored.parentSp = parentSp;
                restored.tsLastFrom = System.currentTimeMillis();
                restored.setExecSql(null);
                restored.runRound++;
                return restored;
            } catch (Exception e) {
                sp = new SubTaskProgress();
            }
        }
        sp.taskId = taskId;
        sp.entitynumber = entitynumber;
        sp.parentSp = parentSp;
        return sp;
    }

    public SubTaskProgress() {
        super();
        this.tsLastFrom = System.currentTimeMillis();
    }
    

    public String getMovingTable() {
        return movingTable;
    }

    public void setMovingTable(String movingTable) {
        this.movingTable = movingTable;
    }


    public MainTaskProgress getParentSp() {
        return parentSp;
    }


    @Override
    public void store(boolean isLog) {
        // Uses the same timing as the main task: the interval since the last save, or since
        // tsLastFrom on the first save, is added to tsUsed.
        long segUsed;
        if(tsLastStore == 0){
            segUsed = System.currentTimeMillis() - this.tsLastFrom;
        }
        else{
            segUsed = System.currentTimeMillis() - this.tsLastStore;
        }
        tsUsed += segUsed;
        tsLastStore = System.currentTimeMillis();

        String sql = "update t_cbs_archi_subtask set fprogresssign = ? where fid = ? ";
        Object[] parmas = new Object[] {this.progressSign(), this.taskId};
        sql = ArchiveUtil.wrapSQL(sql, true, true);
        DB.execute(DBRoute.base, sql, parmas);

        String msg = progress() + "\r\n" + progressDesc();
        if(!StringUtils.isEmpty(execSql)){
            msg += "\r\n" + execSql;
        }
        // The row is written even when isLog is false; only the log message is skipped.
        if(isLog) {
            ArchiveLogPublish.get().publishLog(taskId, entitynumber, msg, progressType);
        }
    }

}
