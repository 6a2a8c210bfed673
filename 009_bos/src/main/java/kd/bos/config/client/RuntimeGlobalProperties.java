package kd.bos.config.client;

import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

/**
 * Settings every node of the cluster shares and that change while the nodes run: the children of
 * {@code <root><cluster>/runtime/globalproperties} in the config centre at configUrl, watched.
 */
public class RuntimeGlobalProperties {
    private RuntimeGlobalProperties() {
    }

    /**
     * The setting's value, or null (also when configUrl is not set).
     */
    public static String get(String key) {
        String configUrl = System.getProperty("configUrl");
        if (configUrl == null || configUrl.trim().isEmpty()) {
            return null;
        }
        String path = ZKFactory.getZkRootPath(configUrl) + Instance.getClusterName() + "/runtime/globalproperties";
        return ConfigurationFactory.getConfigurationByPath(path).getProperty(key);
    }
}
