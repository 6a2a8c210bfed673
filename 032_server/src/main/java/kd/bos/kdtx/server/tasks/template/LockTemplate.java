/*
 * Runs a scheduled task only while holding a Redis lock, so one instance at a time does the work
 * for a given key. A subclass sets the key and thread name, then `run` takes the lock with a SET
 * NX EX call. For each account in the current environment, `run` builds a fresh `RequestContext`,
 * checks that the transaction table can be queried, and calls the subclass's `execute`. Once `run`
 * has taken the lock, the finally block releases it with a Lua compare-and-delete. That script
 * deletes the key only if it still holds this instance's host-plus-UUID `lockId`, so a lock that
 * expired and was taken by another holder is left alone.
 */
package kd.bos.kdtx.server.tasks.template;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;

/**
 * 为确保同一时间只有一个执行任务实例，任务执行之前需要加锁，执行之后需要解锁
 */
public abstract class LockTemplate implements Runnable {

    /**
     * Holds the request context of the account being processed; it is replaced for each account
     * and set back to null in that account's finally block.
     */
    private RequestContext context = null;

    private String threadName;
    private String lockKey;
    /**
     * Regenerated on every `lock` call and compared by the unlock script, so it must stay
     * unchanged between `lock` and `unLock`.
     */
    private String lockId;

    /**
     * NX sets the key only if it is absent and EX gives an expiry in seconds; any reply other than
     * OK means another holder has the key.
     */
    private static final String NXXX = "NX";
    private static final String EXPX = "EX";
    private static final String SET_SUCCESS = "OK";

    /**
     * Region name used by `getRedisUrl` to find a region-specific Redis configuration before
     * falling back to the default one.
     */
    private static final String REDIS_REGION = "kdtx";

    protected void setLockKey(String key) {
        this.lockKey = key;
    }

    protected void setThreadName(String name) {
        this.threadName = name;
    }

    protected abstract void execute();

    @Override
    public void run() {
        Thread.currentThread().setName(threadName);
        // Without a key there is nothing to lock on, so the task does not run at all.
        if (StringUtils.isEmpty(lockKey)) {
            ExceptionLogger.error(LockTemplate.class, "lockKey is null. task " );
            return;
        }

        // Locking happens before the try so that `ret` decides in finally whether to unlock; a
        // failed attempt must not delete a key held by someone else.
        boolean ret = lock();

        try {
            if (!ret) {
                return;
            }

            // 遍历当前环境的所有账套
            List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();

            accounts.forEach(account -> {
                // a thread already running a unit of work (a caller's) is left for its owner to end
                boolean managed = ThreadLifeCycleManager.isManaged();
                ThreadLifeCycleManager.start();
                try {
                    context = RequestContext.create();
                    context.setAccountId(account.getAccountId());
                    context.setTenantId(account.getTenantId());
                    context.setTraceId(TraceIdUtil.getCurrentTraceIdString());

                    //需要确认表存在
                    String selectSql = "SELECT TOP 1 fid FROM t_cbs_dtx_transaction";
                    // The query result is unused; it only probes whether the table exists, and any
                    // failure returns from the lambda, which skips this account but moves on to
                    // the next.
                    try (DataSet ds = DB.queryDataSet("", DBRoute.base, selectSql, null)) {
                        ExceptionLogger.info(LockTemplate.class, "t_cbs_dtx_transaction exist.");
                    } catch (Exception e) {
                        //查询异常，则不往下执行
                        ExceptionLogger.info(LockTemplate.class, "check table t_cbs_dtx_transaction error", e);
                        return;
                    }
                    ExceptionLogger.warn(LockTemplate.class, "start execute account: " + account.getAccountId());
                    this.execute();
                } finally {
                    context = null;
                    if (!managed) {
                        ThreadLifeCycleManager.end();
                    }
                }
            });
        } catch (Exception e) {
            // An exception escaping the account loop stops the remaining accounts, but the lock is
            // still released below.
            ExceptionLogger.error(LockTemplate.class, "task lock error.", e);
        } finally {
            if (ret) {
                unLock();
            }

        }
    }

    private boolean lock() {
        generateLockId();

        JedisClient jedis = getJedisClient();
        try {
            // The expiry comes from configuration, so the key lapses by itself if this process
            // dies before unlocking.
            String ret = jedis.set(lockKey, lockId, NXXX, EXPX, TransCoordinatorConfig.getTaskLockTimeout());

            // 返回OK表示当前没有锁，且该set语句上锁成功
            if (!SET_SUCCESS.equals(ret)) {
                return false;
            }

        } catch (Exception e) {
            ExceptionLogger.error(LockTemplate.class, "setnx error. ", e);
            // Redis errors count as not locked, so the task is skipped rather than run without the
            // lock.
            return false;
        } finally {
            if (jedis != null) jedis.close();
        }

        return true;
    }

    private void unLock() {
        //执行lua进行原子化比较和删除
        String lua = "if redis.call('get',KEYS[1]) == ARGV[1] then return redis.call('del',KEYS[1]) else return 0 end";

        JedisClient jedis = getJedisClient();
        long ret = 0L;
        try {
            ret = (Long) jedis.eval(lua, 1, lockKey, lockId);
        } catch (Exception e) {
            ExceptionLogger.error(LockTemplate.class, "redis execute eval: unLock error. ", e);
        } finally {
            if (jedis != null) jedis.close();
        }
        // `ret` also stays 0 when eval threw, so a Redis error is logged here as well.
        if (ret == 0L) {
            // 锁已过期就会出现这种情况，打印此条日志
            ExceptionLogger.warn(LockTemplate.class, "unlock failed.");
        }
    }

    private JedisClient getJedisClient() {
        return RedisFactory.getJedisClient(getRedisUrl());
    }

    /**
     * Tries the system property for the kdtx region first, then the default key; returns null if
     * neither is set.
     */
    private String getRedisUrl() {
        String configKey = CacheConfigKeys.getSessionlessConfigKey(REDIS_REGION);
        String url = System.getProperty(configKey);
        if (url == null) {
            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
            url = System.getProperty(configKey);
        }
        return url;
    }

    private void generateLockId() {
        // Fallback used when the local host name cannot be resolved, giving ids such as
        // "hostname-<uuid>" instead of "host1-<uuid>".
        String hostName = "hostname";

        try {
            InetAddress ia = InetAddress.getLocalHost();
            hostName = ia.getHostName();
        } catch (UnknownHostException e) {
            ExceptionLogger.error(LockTemplate.class, "InetAddress getLocalHost error.", e);
        }

        String uuid = UUID.randomUUID().toString();

        String lockIdTmp = "";
        lockIdTmp += hostName;
        lockIdTmp += '-';
        lockIdTmp += uuid;

        lockId = lockIdTmp;
    }
}
