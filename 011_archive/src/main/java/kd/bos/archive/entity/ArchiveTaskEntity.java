/*
 * Mutable holder for one archive task record: identity, the target entity, the task's type, node
 * and status as enum constants, timing, progress text and counters. It has no logic or validation,
 * so any value passed to a setter is stored as given. A stored string key becomes one of the enum
 * fields through that enum's from(), which returns null for an unknown key, so these three fields
 * can be null.
 */
package kd.bos.archive.entity;

import java.util.Date;

import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;

public class ArchiveTaskEntity {
    /**
     * A primitive long, so an id that was never set reads as 0, not null; the same holds for
     * scheduleid, configid and totalcount.
     */
    private long id;
    private String entitynumber;
    /**
     * The type, node and status fields hold enum constants, not their string keys; call getKey()
     * on the constant to get the stored form.
     */
    private ArchiveTaskTypeEnum tasktype;
    private ArchiveTaskNodeEnum tasknode;
    private ArchiveTaskStatusEnum taskstatus;
    private Date starttime;
    private Date endtime;
    private String runnode;
    /**
     * The three progress strings are free text with no format enforced here.
     */
    private String progress;
    private String progressdesc;
    private String progresssign;
    private Date createtime;
    private Date modifytime;
    /**
     * A zero here cannot be told apart from "not assigned", because the field is a primitive.
     */
    private long scheduleid;
    private String batchnum;
    private long configid;
    /**
     * A long, so counts beyond the int range fit without overflow.
     */
    private long totalcount;

    /**
     * Leaves every field at its Java default: the reference fields are null and the longs are 0.
     */
    public ArchiveTaskEntity() {
        super();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public ArchiveTaskTypeEnum getTasktype() {
        return tasktype;
    }

    public void setTasktype(ArchiveTaskTypeEnum tasktype) {
        this.tasktype = tasktype;
    }

    public ArchiveTaskNodeEnum getTasknode() {
        return tasknode;
    }

    public void setTasknode(ArchiveTaskNodeEnum tasknode) {
        this.tasknode = tasknode;
    }

    public ArchiveTaskStatusEnum getTaskstatus() {
        return taskstatus;
    }

    public void setTaskstatus(ArchiveTaskStatusEnum taskstatus) {
        this.taskstatus = taskstatus;
    }

    public Date getStarttime() {
        return starttime;
    }

    /**
     * Stores the caller's Date object itself, so mutating that Date later also changes this
     * entity's start time; the other Date setters behave the same way.
     */
    public void setStarttime(Date starttime) {
        this.starttime = starttime;
    }

    public Date getEndtime() {
        return endtime;
    }

    public void setEndtime(Date endtime) {
        this.endtime = endtime;
    }

    public String getRunnode() {
        return runnode;
    }

    public void setRunnode(String runnode) {
        this.runnode = runnode;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getProgressdesc() {
        return progressdesc;
    }

    public void setProgressdesc(String progressdesc) {
        this.progressdesc = progressdesc;
    }

    public String getProgresssign() {
        return progresssign;
    }

    public void setProgresssign(String progresssign) {
        this.progresssign = progresssign;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public long getScheduleid() {
        return scheduleid;
    }

    public void setScheduleid(long scheduleid) {
        this.scheduleid = scheduleid;
    }

    public String getBatchnum() {
        return batchnum;
    }

    public void setBatchnum(String batchnum) {
        this.batchnum = batchnum;
    }

    public long getConfigid() {
        return configid;
    }

    public void setConfigid(long configid) {
        this.configid = configid;
    }

    public long getTotalcount() {
        return totalcount;
    }

    public void setTotalcount(long totalcount) {
        this.totalcount = totalcount;
    }
}
