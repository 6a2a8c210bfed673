/*
 * Holds the single name kdtx, which MServiceRegisterConfig uses as the coordinator's app id.
 */
package kd.bos.kdtx.common.constant;

/**
 * 分布式事务协调服务所在的应用
 */
public enum AppInfo {

    APP_ID("kdtx");

    private String name;

    AppInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
