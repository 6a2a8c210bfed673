/*
 * Holds one task log line in the form ArchiveLogConsumer reads it with Jackson: id, task, entity
 * name, text, progress type and time, each through a getter and a setter.
 */
package kd.bos.archive.mq;

import java.util.Date;

/**
 * A task log line as it travels through MQ (JSON) to the archive log table.
 */
public class ArchiveLogBody {
    private long id;
    private long taskId;
    private String entityName;
    private String log;
    private String progresstype;
    private Date date;

    /**
     * Jackson's default binding needs this no-argument constructor to create the body before it
     * sets the fields.
     */
    public ArchiveLogBody() {
    }

    public ArchiveLogBody(long id, long taskId, String entityName, String log, String progresstype, Date date) {
        this.id = id;
        this.taskId = taskId;
        this.entityName = entityName;
        this.log = log;
        this.progresstype = progresstype;
        this.date = date;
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

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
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

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
