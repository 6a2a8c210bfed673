/*
 * Serializable bean for one scene and, through branchSceneInfoList, its TxBranchSceneInfo rows. No
 * method here fills the list, so it stays null until setBranchSceneInfoList is called. Every field
 * is a string or a list and holds no logic beyond plain access.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A transaction scene (row of t_cbs_dtx_tx_scenes) with its branch scenes.
 */
public class TxSceneInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The scene id is a string, matching the string ids of TxBranchSceneInfo.
     */
    private String id;
    private String code;
    private String name;
    private String app;
    private String remark;
    private String businessType;
    /**
     * The list is stored and returned as the same reference, not copied, so an edit made through
     * either side is shared.
     */
    private List<TxBranchSceneInfo> branchSceneInfoList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public List<TxBranchSceneInfo> getBranchSceneInfoList() {
        return branchSceneInfoList;
    }

    public void setBranchSceneInfoList(List<TxBranchSceneInfo> branchSceneInfoList) {
        this.branchSceneInfoList = branchSceneInfoList;
    }
}
