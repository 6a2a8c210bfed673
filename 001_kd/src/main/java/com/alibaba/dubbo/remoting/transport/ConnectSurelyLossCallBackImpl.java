/*
 * Callback that takes a provider out of the ZooKeeper registry. It acts only when the registry is
 * a ZookeeperRegistry: the provider URL is converted to its registry path, checked through the
 * client from DubboBeanManager, and deleted if present. Any exception is logged as a warning and
 * not rethrown.
 */
package com.alibaba.dubbo.remoting.transport;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.zookeeper.ZookeeperRegistry;

import kd.bos.mservice.rpc.dubbo.DubboBeanManager;

import org.apache.zookeeper.data.Stat;

public class ConnectSurelyLossCallBackImpl implements ConnectSurelyLossCallBack {

    private URL privoderUrl;
    private Registry registry;
    private static final Logger logger = LoggerFactory.getLogger(ConnectSurelyLossCallBackImpl.class);

    public ConnectSurelyLossCallBackImpl(URL url, Registry registry) {
        this.privoderUrl = url;
        this.registry = registry;
    }

    @Override
    public void call() {
        // 在连续10次无法连接的情况下，从注册中心down掉server
        try {
            if (registry instanceof ZookeeperRegistry) {
                ZookeeperRegistry zkregistry = (ZookeeperRegistry) registry;
                String url = zkregistry.toUrlPath(privoderUrl);
                Stat stat = DubboBeanManager.getDubboClient().checkExists().forPath(url);
                // The existence check skips the delete when the node is already gone; other
                // registry types are left untouched.
                if (stat != null) {
                    logger.info("delete provider node becase of connect error for 10 times :" + url);
                    // 删除节点
                    DubboBeanManager.getDubboClient().delete().forPath(url);
                }
            }
        } catch (Exception e) {
            logger.warn(e);
        }
    }

}
