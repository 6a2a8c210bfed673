/*
 * Dubbo registry settings extended with a root value and a router parameter whose value is always
 * the same constant.
 */
package kd.bos.mservice.rpc.dubbo.config;

import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.support.Parameter;

public class KDRegistryConfig extends RegistryConfig {

    private static final long serialVersionUID = 4356456404279172969L;
    private String root;

    // dubbo debug动态路由分配key配置
    @Parameter(key = "router", append = true)
    public String getRouter() {
        return "kd_debug_router";
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }
}
