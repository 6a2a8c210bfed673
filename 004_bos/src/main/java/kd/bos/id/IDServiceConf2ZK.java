package kd.bos.id;

import kd.bos.dlock.CrossCluster;
import kd.bos.lock.DLockProvider;
import kd.bos.util.ConfigurationUtil;
import kd.bos.zk.ZKFactory;

/**
 * The id service settings of this cluster, from the config centre (id.* keys): the lock store is
 * the cluster's ZooKeeper (configUrl) and the nodes stand under &lt;root&gt;&lt;cluster&gt;/runtime/id.
 */
class IDServiceConf2ZK {

    private IDServiceConf2ZK() {
    }

    static IDServiceConf conf() {
        String server = System.getProperty("configUrl");
        DLockProvider provider = DLockProvider.valueOf(ConfigurationUtil.getString("id.lockProvider", DLockProvider.zookeeper.name()));
        // A ZKLocker's session is rooted at the url's path already; a CuratorLocker reads and
        // writes from the ZooKeeper root.
        String root = provider == DLockProvider.curator ? ZKFactory.getZkRootPath(server) : "/";
        IDServiceConf conf = new IDServiceConf(server, root + CrossCluster.getClusterNameForPath() + "/runtime/id");
        conf.setLockProvider(provider);
        conf.setSessionTimeout(ConfigurationUtil.getInteger("id.sessionTimeout", conf.getSessionTimeout()));
        conf.setSessionReconnectCount(ConfigurationUtil.getInteger("id.sessionReconnectCount", conf.getSessionReconnectCount()));
        conf.setGroupWorkers(ConfigurationUtil.getInteger("id.groupWorkers", conf.getGroupWorkers()));
        conf.setMaxWorkerCount(ConfigurationUtil.getInteger("id.maxWorkerCount", conf.getMaxWorkerCount()));
        conf.setBatchGenIntSize(ConfigurationUtil.getInteger("id.batchGenIntSize", conf.getBatchGenIntSize()));
        conf.setIntIdMinValue(ConfigurationUtil.getInteger("id.intIdMinValue", conf.getIntIdMinValue()));
        conf.setLogStatusInterval(ConfigurationUtil.getInteger("id.logStatusInterval", conf.getLogStatusInterval()));
        conf.setClockBackStrategy(IDClockBackStrategy.valueOf(ConfigurationUtil.getString("id.clockBackStrategy",
                conf.getClockBackStrategy().name())));
        return conf;
    }
}
