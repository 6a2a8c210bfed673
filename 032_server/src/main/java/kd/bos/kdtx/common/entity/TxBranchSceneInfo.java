/*
 * Serializable bean with a plain getter and setter per field. TxSceneInfo.getBranchSceneInfoList
 * holds a list of these. Every field starts as null.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

/**
 * A branch scene of a transaction scene (row of t_cbs_dtx_branch_scenes).
 */
public class TxBranchSceneInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The ids here are strings, while TxMcpInfo keeps its id as a long, so converting between them
     * needs an explicit parse.
     */
    private String id;
    private String scenesTxId;
    private String code;
    private String name;
    private String remark;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getScenesTxId() {
        return scenesTxId;
    }

    public void setScenesTxId(String scenesTxId) {
        this.scenesTxId = scenesTxId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
