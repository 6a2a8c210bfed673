package kd.bos.mservice.rpc.dubbo.config;

import com.alibaba.dubbo.config.ServiceConfig;

/**
 * A provider config: the apps it serves (one export per app when apps are split) and the app group
 * it registers under (URL parameter appgroup).
 */
public class KDServiceBean extends ServiceConfig<Object> {
    private static final long serialVersionUID = 1L;
    private String[] appIds;
    private String appgroup;

    public String[] getAppIds() {
        return appIds;
    }

    public void setAppIds(String[] appIds) {
        this.appIds = appIds;
    }

    public String getAppgroup() {
        return appgroup;
    }

    public void setAppgroup(String appgroup) {
        this.appgroup = appgroup;
    }
}
