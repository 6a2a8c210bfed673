/*
 * Carries one row of t_cbs_archi_splittask as the split task repository reads and writes it. The
 * repository fills every field from its column and turns the stored node and status keys back into
 * enums. New rows are created at node PKINSERT with status unexecuted.
 */
package kd.bos.archive.entity;

import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;

/**
 * One page of an archive task: the main pks from headpk to tailpk of one findex, moved as a unit.
 */
public class ArchiveSplitTaskEntity {
    private long id;
    private long taskid;
    private String entitynumber;
    /**
     * The findex column, copied from the SplitInfo the page was made from.
     */
    private long index;
    /**
     * Position of the page within its task, starting at 1. Loaded lists are sorted by it.
     */
    private int seq;
    private long pagesize;
    /**
     * Kept as text: the repository writes the head and tail keys with String.valueOf whatever
     * their type, so readers must convert them back.
     */
    private String headpk;
    private String tailpk;
    /**
     * In the table, the node changes only by compare-and-set from an expected node.
     */
    private ArchiveTaskNodeEnum tasknode;
    private ArchiveTaskStatusEnum taskstatus;
    /**
     * Read from fprogresssign. insertSplitTask leaves it unset.
     */
    private String progresssign;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTaskid() {
        return taskid;
    }

    public void setTaskid(long taskid) {
        this.taskid = taskid;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public long getPagesize() {
        return pagesize;
    }

    public void setPagesize(long pagesize) {
        this.pagesize = pagesize;
    }

    public String getHeadpk() {
        return headpk;
    }

    public void setHeadpk(String headpk) {
        this.headpk = headpk;
    }

    public String getTailpk() {
        return tailpk;
    }

    public void setTailpk(String tailpk) {
        this.tailpk = tailpk;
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

    public String getProgresssign() {
        return progresssign;
    }

    public void setProgresssign(String progresssign) {
        this.progresssign = progresssign;
    }
}
