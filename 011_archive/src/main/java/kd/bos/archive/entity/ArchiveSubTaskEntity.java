/*
 * Carries one sub-task row for use with ArchiveSubTaskRepository: the split task it belongs to,
 * its entity, the table it moves, its kind and its status.
 */
package kd.bos.archive.entity;

import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;

/**
 * The move of one table (mvtable) within a split task: same-database copy, cross-database copy or
 * clean.
 */
public class ArchiveSubTaskEntity {
    private long id;
    /**
     * Id of the owning split task. The sub-task repository loads, counts and inserts sub-tasks by
     * this id.
     */
    private long splittaskid;
    private String entitynumber;
    /**
     * Name of the single table this sub-task moves. Together with splittaskid and the type, it is
     * what checkExistsSubTask tests.
     */
    private String mvtable;
    private ArchiveSubTaskTypeEnum tasktype;
    private ArchiveTaskStatusEnum taskstatus;
    private String progresssign;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSplittaskid() {
        return splittaskid;
    }

    public void setSplittaskid(long splittaskid) {
        this.splittaskid = splittaskid;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getMvtable() {
        return mvtable;
    }

    public void setMvtable(String mvtable) {
        this.mvtable = mvtable;
    }

    public ArchiveSubTaskTypeEnum getTasktype() {
        return tasktype;
    }

    public void setTasktype(ArchiveSubTaskTypeEnum tasktype) {
        this.tasktype = tasktype;
    }

    public ArchiveTaskStatusEnum getTaskstatus() {
        return taskstatus;
    }

    public void setTaskstatus(ArchiveTaskStatusEnum taskstatus) {
        this.taskstatus = taskstatus;
    }

    public String getProgresssign() {
        return progresssign;
    }

    public void setProgresssign(String progresssign) {
        this.progresssign = progresssign;
    }
}
