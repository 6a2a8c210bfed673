package kd.bos.dlock.config;

import kd.bos.util.ConfigurationUtil;

/**
 * Whether locks are spread over several stores by key: DLock.balance.zookeeper (then
 * DLock.zookeepers lists the ZooKeeper urls, separated by ';') and DLock.balance.redis (then
 * DLock.redises is the Redis url, several hosts making it sharded).
 */
public class BalanceConfig {

    private static final BalanceConfig instance = new BalanceConfig();

    private BalanceConfig() {
    }

    public static BalanceConfig get() {
        return instance;
    }

    public boolean isZkSplit() {
        return ConfigurationUtil.getBoolean("DLock.balance.zookeeper", false);
    }

    public boolean isRedisSplit() {
        return ConfigurationUtil.getBoolean("DLock.balance.redis", false);
    }
}
