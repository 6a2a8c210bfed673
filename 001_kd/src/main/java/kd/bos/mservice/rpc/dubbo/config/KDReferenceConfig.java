package kd.bos.mservice.rpc.dubbo.config;

import com.alibaba.dubbo.config.ReferenceConfig;

/**
 * A consumer config with the app group it calls (URL parameter appgroup).
 */
public class KDReferenceConfig extends ReferenceConfig<Object> {
    private static final long serialVersionUID = 1L;
    private String appgroup;

    public String getAppgroup() {
        return appgroup;
    }

    public void setAppgroup(String appgroup) {
        this.appgroup = appgroup;
    }
}
