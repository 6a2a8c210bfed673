/*
 * Plain data holder for one base-data entry row of an archive job configuration, with only getters
 * and setters and no logic of its own.
 */
package kd.bos.archive.entity;

public class ArchiveConfigRefbdEntity {

    /**
     * 作业配置
     **/
    private long fid;

    /**
     * 分录id
     */
    private long entryid;

    /**
     * 顺序号
     */
    private int seq;

    /**
     * 基础资料编码
     */
    private String bdnumber;

    /**
     * 基础资料名称
     */
    private String bdname;

    public long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public long getEntryid() {
        return entryid;
    }

    public void setEntryid(long entryid) {
        this.entryid = entryid;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getBdnumber() {
        return bdnumber;
    }

    public void setBdnumber(String bdnumber) {
        this.bdnumber = bdnumber;
    }

    public String getBdname() {
        return bdname;
    }

    public void setBdname(String bdname) {
        this.bdname = bdname;
    }

}
