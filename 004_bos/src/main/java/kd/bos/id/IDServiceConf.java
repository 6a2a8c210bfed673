package kd.bos.id;

import kd.bos.lock.DLockProvider;

/**
 * Settings of an id service: the lock store (provider and server), the session timeout of a
 * worker's lock session, how many workers a group runs and how many worker ids there are, what a
 * clock-back does, the int id batch, and the node paths under rootPath:
 * long/lock (lock for leasing worker ids), long/workers/&lt;id&gt; (ephemeral, a leased id),
 * long/times/&lt;id&gt; (the last time a worker's clock was seen), int/&lt;tenant&gt;/&lt;table&gt;/lock
 * and .../value (the next int id).
 */
public class IDServiceConf {

    private DLockProvider lockProvider = DLockProvider.zookeeper;
    private final String server;
    private final String rootPath;
    private int sessionTimeout = 30000;
    private int sessionReconnectCount = 3;
    private int groupWorkers = 1;
    private int maxWorkerCount = IDGenner.MAX_WORKER_COUNT;
    private int batchGenIntSize = 100;
    private int intIdMinValue = 1;
    private int logStatusInterval = 0;
    private IDClockBackStrategy clockBackStrategy = IDClockBackStrategy.abandon_then_restart;

    public IDServiceConf(String server, String rootPath) {
        this.server = server;
        this.rootPath = rootPath;
    }

    public DLockProvider getLockProvider() {
        return lockProvider;
    }

    public void setLockProvider(DLockProvider lockProvider) {
        this.lockProvider = lockProvider;
    }

    public String getServer() {
        return server;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public int getSessionReconnectCount() {
        return sessionReconnectCount;
    }

    public void setSessionReconnectCount(int sessionReconnectCount) {
        this.sessionReconnectCount = sessionReconnectCount;
    }

    public int getGroupWorkers() {
        return groupWorkers;
    }

    public void setGroupWorkers(int groupWorkers) {
        this.groupWorkers = groupWorkers;
    }

    /**
     * Worker ids are leased from 0 up to this count (at most IDGenner.MAX_WORKER_COUNT).
     */
    public int getMaxWorkerCount() {
        return maxWorkerCount;
    }

    public void setMaxWorkerCount(int maxWorkerCount) {
        this.maxWorkerCount = Math.min(maxWorkerCount, IDGenner.MAX_WORKER_COUNT);
    }

    public int getBatchGenIntSize() {
        return batchGenIntSize;
    }

    public void setBatchGenIntSize(int batchGenIntSize) {
        this.batchGenIntSize = batchGenIntSize;
    }

    public int getIntIdMinValue() {
        return intIdMinValue;
    }

    public void setIntIdMinValue(int intIdMinValue) {
        this.intIdMinValue = intIdMinValue;
    }

    public int getLogStatusInterval() {
        return logStatusInterval;
    }

    public void setLogStatusInterval(int logStatusInterval) {
        this.logStatusInterval = logStatusInterval;
    }

    public IDClockBackStrategy getClockBackStrategy() {
        return clockBackStrategy;
    }

    public void setClockBackStrategy(IDClockBackStrategy clockBackStrategy) {
        this.clockBackStrategy = clockBackStrategy;
    }

    public String getLongLockPath() {
        return rootPath + "/long/lock";
    }

    public String getLongWorkerListPath() {
        return rootPath + "/long/workers";
    }

    public String getLongWorkerTimePath() {
        return rootPath + "/long/times";
    }

    public String getLongWorkerTimePath(int workerId) {
        return getLongWorkerTimePath() + "/" + workerId;
    }

    public String getIntLockPath(String tenantId, String tablename) {
        return rootPath + "/int/" + tenantId + "/" + tablename + "/lock";
    }

    public String getIntValuePath(String tenantId, String tablename) {
        return rootPath + "/int/" + tenantId + "/" + tablename + "/value";
    }

    public String getStatus() {
        return "\r\n    lockProvider=" + lockProvider + "\r\n    server=" + server + "\r\n    rootPath=" + rootPath
                + "\r\n    sessionTimeout=" + sessionTimeout + "\r\n    groupWorkers=" + groupWorkers
                + "\r\n    maxWorkerCount=" + maxWorkerCount + "\r\n    clockBackStrategy=" + clockBackStrategy
                + "\r\n    batchGenIntSize=" + batchGenIntSize;
    }
}
