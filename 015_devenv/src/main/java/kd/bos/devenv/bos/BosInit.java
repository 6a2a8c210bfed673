/*
 * Base for the bos launchers, the same as the biz base except that the cluster name default is
 * bos-dev. Subclass defaults are applied after these, and setPropertyIfEmpty leaves alone any
 * value that SystemProperties.getWithEnv already returns.
 */
package kd.bos.devenv.bos;

import kd.bos.devenv.AbstractInit;
import kd.bos.util.SystemProperties;

/**
 * init抽象类
 */
public abstract class BosInit extends AbstractInit {
    
    /**
     * 构造器：
     * key ：名称
     * value ：具体内容
     * @param appName
     */
    public BosInit(String appName) {
        setPropertyIfEmpty("appName", appName);
        setPropertyIfEmpty("clusterName", "bos-dev");
        setPropertyIfEmpty("appSplit", "false");
        setPropertyIfEmpty("configUrl", "172.17.5.185:2181");
    }

    /**
     * 当key对应的参数未设置时，设置value
     * @param key
     * @param value
     */
    protected void setPropertyIfEmpty(String key, String value) {
        if (SystemProperties.getWithEnv(key) == null) {
            System.setProperty(key, value);
        }
    }

}
