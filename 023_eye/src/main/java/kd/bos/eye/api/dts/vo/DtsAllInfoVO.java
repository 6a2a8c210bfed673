/*
 * Bean for the DTS nodes page. It combines whether DTS is enabled, the app that runs it, the
 * accounts as DtsAccountVO and the nodes as DtsAppVO.
 */
package kd.bos.eye.api.dts.vo;

import java.util.List;

/**
 * The DTS nodes page: DTS on or off, its app, accounts and nodes.
 */
public class DtsAllInfoVO {
    private boolean isEnable;
    private String dtsRunAppid;
    /**
     * Both lists are stored as given and stay null until set.
     */
    private List<DtsAccountVO> dtsAccountVOS;
    private List<DtsAppVO> dtsAppVOS;

    /**
     * Because the getter is named getIsEnable, bean-based serializers see the property as
     * isEnable.
     */
    public boolean getIsEnable() {
        return isEnable;
    }

    public void setIsEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }

    public String getDtsRunAppid() {
        return dtsRunAppid;
    }

    public void setDtsRunAppid(String dtsRunAppid) {
        this.dtsRunAppid = dtsRunAppid;
    }

    public List<DtsAccountVO> getDtsAccountVOS() {
        return dtsAccountVOS;
    }

    public void setDtsAccountVOS(List<DtsAccountVO> dtsAccountVOS) {
        this.dtsAccountVOS = dtsAccountVOS;
    }

    public List<DtsAppVO> getDtsAppVOS() {
        return dtsAppVOS;
    }

    public void setDtsAppVOS(List<DtsAppVO> dtsAppVOS) {
        this.dtsAppVOS = dtsAppVOS;
    }
}
