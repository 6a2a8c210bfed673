/*
 * Base for the biz launchers. Its constructor fills in defaults for app name, cluster name, split
 * flag and config URL before a subclass adds its own.
 */
package kd.bos.devenv.biz;

import kd.bos.devenv.AbstractInit;
import kd.bos.util.SystemProperties;

/**
 * 初始化类——业务
 */
public abstract class BizInit extends AbstractInit {
    
    /**
     * 构造器
     * @param appName
     */
    public BizInit(String appName) {
        setPropertyIfEmpty("appName", appName);
        setPropertyIfEmpty("clusterName", "biz-dev");
        setPropertyIfEmpty("appSplit", "false");
        setPropertyIfEmpty("configUrl", "172.17.5.185:2181");
    }
    
    /**
     * 当系统参数未设置时设置相应的系统参数
     * @param key 键
     * @param value 值
     */
    protected void setPropertyIfEmpty(String key, String value) {
        // A value that is already present wins, so a value given at launch overrides these
        // defaults.
        if (SystemProperties.getWithEnv(key) == null) {
            System.setProperty(key, value);
        }
    }

}
