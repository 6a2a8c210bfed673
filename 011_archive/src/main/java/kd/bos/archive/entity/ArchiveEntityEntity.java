/*
 * Plain data holder for one archived entity record of a job, with only getters and setters. Unlike
 * ArchiveConfigEntity, setArchiveRoute stores the route exactly as given without splitting off a
 * logic suffix.
 */
package kd.bos.archive.entity;

import java.util.Date;

/**
 * 作业实体
 */
public class ArchiveEntityEntity {

    /**
     * 主键
     */
    private long id;
    /**
     * 作业配置实体编码，就是实体配置里的number
     */
    private String entitynumber;


    /**
     * 物理归档库标识
     */
    private String archiveRoute;


    /**
     * Counters set only through their setters; this class never changes them itself.
     */
    private long archivecount;

    private long reversecount;

    /**
     * 创建日期时间
     */
    private Date createtime;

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

    public String getArchiveRoute() {
        return archiveRoute;
    }

    public void setArchiveRoute(String archiveRoute) {
        this.archiveRoute = archiveRoute;
    }

    public long getArchivecount() {
        return archivecount;
    }

    public void setArchivecount(long archivecount) {
        this.archivecount = archivecount;
    }

    public long getReversecount() {
        return reversecount;
    }

    public void setReversecount(long reversecount) {
        this.reversecount = reversecount;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

}
