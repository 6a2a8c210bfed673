/*
 * Prepares a process to run as an MC server when the isMC setting is "true", and does nothing
 * otherwise. It requires clusterName and uses it as the tenant code. It copies configUrl and the
 * domain context URL into system properties and sets fixed MC and login properties. It then writes
 * a fixed set of nodes through ZKUtils into ZooKeeper under the common, mservice and web paths
 * from ConfigUtils. Each write creates or overwrites its node, so every start resets these values.
 * Last it looks up the tenant's data node and sets an empty mc.tenant.<tenant>.data property when
 * none is found.
 */
package kd.bos.service.mcserverhandler;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;
import kd.bos.util.resource.Resources;
import kd.bos.zk.ZKFactory;

public class MCServerHandler {

    public static void handleMCLogin() throws Exception {
        String isMCString = SystemProperties.getWithEnv("isMC");
        if (!"true".equalsIgnoreCase(isMCString)) {
            return;
        }
        String tenant = "mc-test";
        String clusterName = SystemProperties.getWithEnv("clusterName");
        if (StringUtils.isEmpty(clusterName)) {
            throw new Exception(
                Resources.getString("没有配置clusterName,启动终止", "MCServerHandle_0", "bos-service-core", new Object[0]));
        }
        // The tenant code is the cluster name, so clusterName "c1" gives domain.tenantCode and
        // mc.tenant.code "c1".
        tenant = clusterName;
        // zkUrl stays null when configUrl is empty, and then the first setZkData call below
        // throws, which ends handleMCLogin with that exception.
        String zkUrl = null;
        if (StringUtils.isNotEmpty(SystemProperties.getWithEnv("configUrl"))) {
            zkUrl = SystemProperties.getWithEnv("configUrl");
            System.setProperty("configUrl", zkUrl);
        }
        
        // Read with System.getenv only; the environment variable domain_contextUrl becomes the
        // dotted property domain.contextUrl.
        String domainUrl = System.getenv("domain_contextUrl");
        if (StringUtils.isNotEmpty(domainUrl)) {
            System.setProperty("domain.contextUrl", domainUrl);
        }

        System.setProperty("mc.is.mcserver", "true");
        // tenantCode 赋值租户id
        System.setProperty("domain.tenantCode", tenant);
        System.setProperty("mc.tenant.code", tenant);
        // 读配置
        System.setProperty("tenant.code.type", "config");
        setPropertyIfEmpty("clusterName", clusterName);
        System.setProperty("mc.type", "ZK");
        System.setProperty("login.type", "YUNZHIJIA");
        String configPath = ConfigUtils.getCommonPropertyPath(clusterName);
        ZKUtils.setZkData(zkUrl, configPath + "/SystemPropertiesNotShow", "mcdburl_ksql,mcdbdriver_ksql,");
        ZKUtils.setZkData(zkUrl, configPath + "/log.config", "  <root level=\"INFO\"></root>");
        String allTeant = String.format("[{\"tenantnumber\":\"%s\",\"tenantid\":\"15321599999999999\",\"tenantname\":\"MC租户\"}]",
            tenant);
        ZKUtils.setZkData(zkUrl, configPath + "/mc.tenant.ids", allTeant);
        String propPath = ConfigUtils.getAppPropertyPath(clusterName, "mservice");
        ZKUtils.setZkData(zkUrl, propPath + "/datasource.properties", "maxIdle=2\ndatasource.type=dbcp\nmaxTotal=123");
        String servicePath = ConfigUtils.getAppServicePath(clusterName, "mservice");
        ZKUtils.setZkData(zkUrl, servicePath + "/dispatch.service",
            "interface=kd.bos.service.DispatchService\nclass=kd.bos.service.DispatchServiceImpl");
        ZKUtils.setZkData(zkUrl, servicePath + "/DispatchService.consumer", "interface=kd.bos.service.DispatchService");
        String webPath = ConfigUtils.getAppServicePath(clusterName, "web");
        ZKUtils.setZkData(zkUrl, webPath + "/DispatchService.consumer", "interface=kd.bos.service.DispatchService");
        propPath = ConfigUtils.getAppPropertyPath(clusterName, "web");
        ZKUtils.setZkData(zkUrl, propPath + "/actionfiles.config",
            "/kd.eas.file.a.xml\nkd.eas.b.xml\nc.xml\nd.eas.file.xml");
        String dbKey = String.format("mc.tenant.%s.data", tenant);
        // This key is built from the ZooKeeper root of configUrl rather than from ConfigUtils; for
        // cluster "c1" it is <root>c1/config/common/prop/mc.tenant.c1.data.
        String dbZKKey = getCommonPropPathByCluster(clusterName) +dbKey;
        
        String dbContent = null;
        // Any Exception or Error here, including a missing data node, is dropped and leaves
        // dbContent null, so startup continues.
        try {
            String tenantConfigKey =getCommonPropPathByCluster(clusterName) +"tenant.code.type";
            ZKUtils.setZkData(zkUrl, tenantConfigKey, "config");
            String tenantKey = getCommonPropPathByCluster(clusterName)+"mc.tenant.code";
            ZKUtils.setZkData(zkUrl, tenantKey, tenant);
            dbContent = ZKUtils.getZkData(zkUrl, dbZKKey);
        } catch (Exception | Error e) {
        }
        // Null or empty tenant data yields mc.tenant.<tenant>.data set to an empty string.
        if (StringUtils.isEmpty(dbContent)) {
            System.setProperty(String.format("mc.tenant.%s.data", tenant), "");
        }
    }
    
    private static String getCommonPropPathByCluster(String clusterName) {
        return initRootPath() + clusterName + "/config/common/prop/";
    }
    
    private static String initRootPath() {
        String configUrl = SystemProperties.getWithEnv("configUrl");
        return ZKFactory.getZkRootPath(configUrl);
    }
    
    /**
     * Only a null from getWithEnv counts as unset; an existing empty value is kept.
     */
    private static void setPropertyIfEmpty(String key, String value) {
        if (SystemProperties.getWithEnv(key) == null) {
            System.setProperty(key, value);
        }
    }
}
