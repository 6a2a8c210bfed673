/*
 * A mutable bean for one log line. The no-argument constructor and setters let a JSON mapper fill
 * it, and the full constructor builds it in one step; no field is checked.
 */
package kd.bos.xdb.mq;

import java.util.Date;

/**
 * One sharding task log line as sent (JSON) on the kd.bos.xdb.mq.XdbTaskMovingLog queue and
 * stored in t_cbs_shard_log.
 */
public class OperationLogBody {

    private long id;
    private long taskId;
    private String entitynumber;
    private String log;
    /**
     * Free text with no check here.
     */
    private String progresstype;
    private Date createtime;

    /**
     * Leaves id and taskId at 0 and the other fields null until they are set.
     */
    public OperationLogBody() {
    }

    /**
     * Arguments follow field order. The Date is stored as given, not copied, so a later change to
     * it by the caller also shows through getCreatetime.
     */
    public OperationLogBody(long id, long taskId, String entitynumber, String log, String progresstype, Date createtime) {
        this.id = id;
        this.taskId = taskId;
        this.entitynumber = entitynumber;
        this.log = log;
        this.progresstype = progresstype;
        this.createtime = createtime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getProgresstype() {
        return progresstype;
    }

    public void setProgresstype(String progresstype) {
        this.progresstype = progresstype;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }
}
