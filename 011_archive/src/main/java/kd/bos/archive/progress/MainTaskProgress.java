/*
 * Tracks the progress of a whole archive task, or of one split of it, and saves it into the
 * matching task table. of() either starts a fresh progress or rebuilds one from a saved sign.
 * store() adds the time since the last save to tsUsed before writing. The deletePKSemaphore has
 * one permit, is handed to callers through getDeletePKSemaphore, and is not saved.
 */
package kd.bos.archive.progress;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

public class MainTaskProgress extends BaseProgress {

    private static final long serialVersionUID = 3538779506586909042L;
    
    private boolean curStepExecuted = false;

    private boolean isSplit = false;

    private Date maxModifytime = null;


    /**
     * A null or blank sign gives a new progress. A sign that cannot be rebuilt also falls back to
     * a new one, so a corrupt saved state does not stop the task from starting.
     */
    public static MainTaskProgress of(long taskId, String entitynumber, String sign) {
        MainTaskProgress sp;
        if (sign == null || sign.trim().length() == 0) {
            sp = new MainTaskProgress();
        } else {
            try {
                // a restored progress keeps its own task id and entity
                MainTaskProgress restored = (MainTaskProgress) unserialize(sign);
                // A restored run resumes timing from now, is marked to continue sharding and drops
                // the old SQL text. It gets a fresh semaphore because transient fields come back
                // null after deserialization.
                restored.tsLastFrom = System.currentTimeMillis();
                restored.continueSharding = true;
                restored.setExecSql(null);
                restored.deletePKSemaphore = new Semaphore(1);
                return restored;
            } catch (Exception e) {
                sp = new MainTaskProgress();
            }
        }
        sp.taskId = taskId;
        sp.entitynumber = entitynumber;
        return sp;
    }


    private transient Semaphore deletePKSemaphore = new Semaphore(1);

    public MainTaskProgress() {
        super();
        this.tsLastFrom = System.currentTimeMillis();
    }
    
    
    public Semaphore getDeletePKSemaphore() {
        return deletePKSemaphore;
    }


    public Date getMaxModifytime() {
        return maxModifytime;
    }

    public void setMaxModifytime(Date maxModifytime) {
        this.maxModifytime = maxModifytime;
    }


    public boolean isCurStepExecuted() {
        return curStepExecuted;
    }


    public void setCurStepExecuted(boolean curStepExecuted) {
        this.curStepExecuted = curStepExecuted;
    }


    public boolean isSplit() {
        return isSplit;
    }


    public void setSplit(boolean isSplit) {
        this.isSplit = isSplit;
    }


    @Override
    public void store(boolean isLog) {
        // The first save measures from tsLastFrom, later saves from the previous save. For
        // example, starting at t=1000 and saving at 4000 and then 6000 adds 3000 and then 2000 ms.
        long segUsed;
        if(tsLastStore == 0){
            segUsed = System.currentTimeMillis() - this.tsLastFrom;
        }
        else{
            segUsed = System.currentTimeMillis() - this.tsLastStore;
        }
        tsUsed += segUsed;
        tsLastStore = System.currentTimeMillis();

        StringBuilder sql = new StringBuilder();

        sql.append("update ");
        List<Object> params = new ArrayList<>();
        // Split tasks keep only the sign; the main task also stores the readable progress and
        // description.
        if (isSplit) {
            sql.append(" t_cbs_archi_splittask set fprogresssign = ? ");
            params.add(progressSign());
        } else {
            sql.append(" t_cbs_archi_task set fprogress = ?, fprogressdesc = ?, fprogresssign = ? ");
            params.add(progress());
            params.add(progressDesc());
            params.add(progressSign());
        }
        sql.append(" where fid = ? ");
        params.add(taskId);

        DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), params.toArray());

        String msg = progress() + "\r\n" + progressDesc();
        if(!StringUtils.isEmpty(execSql)){
            msg += "\r\n" + execSql;
        }
        if(isLog) {
            ArchiveLogPublish.get().publishLog(taskId, entitynumber, msg, progressType);
        }
    }

}
