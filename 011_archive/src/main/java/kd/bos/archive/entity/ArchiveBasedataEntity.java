/*
 * Holds one row of t_cbs_archi_basedata as ArchiveBasedataRepositoryImpl reads it: id, entity
 * number, archive route and creation time, each set through a plain setter.
 */
package kd.bos.archive.entity;

import java.util.Date;

/**
 * A base data entity whose rows have been copied (synchronised) into an archive database.
 */
public class ArchiveBasedataEntity {

    private long id;

    private String entitynumber;

    /**
     * Together with entitynumber, this picks the row that loadArchiveBasedata looks up.
     * loadArchivBasedata returns only this value from each row.
     */
    private String archiveRoute;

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

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }
}
