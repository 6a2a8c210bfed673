/*
 * Keeps distributed locks as Redis hashes, one per full path that DLockUtil builds from the root
 * and the key. createLock hands out RedisDLock instances and reuses a thread's reentrant lock per
 * path through a ThreadLocal map. acquire runs the ACQUIRE script in a poll loop, then schedules
 * renew on one shared daemon thread; unlock cancels that task and runs RELEASE. Every Redis call
 * borrows a client through call, which closes it afterwards. The manager's query and force methods
 * read or delete the same hashes directly, with no token check.
 */
package kd.bos.dlock.redis;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kd.bos.dlock.AbstractDLock;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.dlock.DLockManager;
import kd.bos.dlock.DLockUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * DLocks kept in Redis. A held lock is a hash at &lt;root&gt;&lt;account&gt;/&lt;key&gt; (fields owner, desc,
 * ctime) that expires after LEASE_MILLIS unless its holder renews it, which it does every third
 * of that while it holds it; taking, renewing and giving back are scripts that check the owner's
 * token, and waiters poll. The url is one RedisFactory takes (standalone, sharded, cluster ...).
 */
public class RedisLockManager implements DLockManager {

    /**
     * A single failed renewal at 10000 ms is made good by the next one at 20000 ms, before the
     * 30000 ms lease runs out.
     */
    private static final long LEASE_MILLIS = 30000;
    /**
     * Pause between ACQUIRE attempts while someone else holds the lock.
     */
    private static final long POLL_MILLIS = 50;
    /**
     * Sets the hash and its expiry in one script, so no client sees a lock without a lease;
     * returns 1 only when the key did not exist. ARGV is token, value, ctime, lease.
     */
    private static final String ACQUIRE = "if redis.call('exists', KEYS[1]) == 0 then "
            + "redis.call('hmset', KEYS[1], 'owner', ARGV[1], 'desc', ARGV[2], 'ctime', ARGV[3]) "
            + "redis.call('pexpire', KEYS[1], ARGV[4]) return 1 end return 0";
    /**
     * Deletes only while the owner field still equals this lock's token, so a hash that expired
     * and was taken by another holder is left alone.
     */
    private static final String RELEASE = "if redis.call('hget', KEYS[1], 'owner') == ARGV[1] then "
            + "return redis.call('del', KEYS[1]) end return 0";
    /**
     * Extends the lease only for the owner; returns 0 once the hash is gone or has another token,
     * and that reply stops renewal.
     */
    private static final String RENEW = "if redis.call('hget', KEYS[1], 'owner') == ARGV[1] then "
            + "return redis.call('pexpire', KEYS[1], ARGV[2]) end return 0";

    /**
     * One daemon thread renews every held lock of the process, so it does not keep the JVM
     * running.
     */
    private static final ScheduledExecutorService renewer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "DLock-redis-renew");
        t.setDaemon(true);
        return t;
    });

    /**
     * Per thread, the reentrant lock of each full path, so one thread asking again gets the same
     * lock.
     */
    private static final ThreadLocal<Map<String, RedisDLock>> thReentrantDLock = ThreadLocal.withInitial(HashMap::new);

    private final String url;
    private final String rootPath;

    public RedisLockManager(String url, String rootPath) {
        this.url = url;
        this.rootPath = rootPath;
    }

    /**
     * Borrows a client per call and closes it through try-with-resources, so no connection is held
     * across a poll sleep.
     */
    private <T> T call(Function<JedisClient, T> f) {
        try (JedisClient jedis = RedisFactory.getJedisClient(url)) {
            return f.apply(jedis);
        }
    }

    /**
     * The key is trimmed before it is joined to the root, so " k " and "k" name the same lock.
     */
    private String getFullPath(String key) {
        return DLockUtil.getFullPath(rootPath, key.trim());
    }

    @Override
    public DLock createLock(String lockPath, String lockDesc, boolean reentrant) {
        String fullPath = getFullPath(lockPath);
        // Only reentrant locks are cached, per thread and full path; a non-reentrant request
        // always gets a new lock with its own token.
        if (reentrant) {
            RedisDLock lock = thReentrantDLock.get().get(fullPath);
            if (lock != null) {
                return lock;
            }
        }
        RedisDLock lock = new RedisDLock(fullPath, lockDesc, reentrant);
        // The cached entry stays until the last unlock removes it.
        if (reentrant) {
            thReentrantDLock.get().put(fullPath, lock);
        }
        return lock;
    }

    private class RedisDLock extends AbstractDLock {
        private final String fullPath;
        private final String desc;
        private final boolean reentrant;
        /**
         * Owner value written into the hash; RENEW and RELEASE compare against it.
         */
        private final String token = UUID.randomUUID().toString();
        /**
         * Count of unmatched acquires; unlock gives the lock back when it falls to 0.
         */
        private int holds;
        private ScheduledFuture<?> renewal;

        RedisDLock(String fullPath, String desc, boolean reentrant) {
            this.fullPath = fullPath;
            // A null description is stored as an empty string in the ACQUIRE value.
            this.desc = desc == null ? "" : desc;
            this.reentrant = reentrant;
        }

        @Override
        public void lock() {
            // -1 sets no deadline, so the loop ends only on success or interrupt.
            acquire(-1);
        }

        @Override
        public boolean tryLock() {
            // 0 makes one ACQUIRE attempt, then returns false because the deadline has already
            // passed.
            return acquire(0);
        }

        @Override
        public boolean tryLock(long time) {
            return acquire(time);
        }

        /**
         * Waits up to timeoutMillis (for ever when negative). A reentrant lock already held by
         * its thread only counts one more hold.
         */
        private synchronized boolean acquire(long timeoutMillis) {
            if (reentrant && holds > 0) {
                holds++;
                return true;
            }
            // With timeoutMillis 500, the loop stops at the first failed attempt at or after start
            // + 500 ms; at most one 50 ms sleep runs past it.
            long end = System.currentTimeMillis() + timeoutMillis;
            // Stored as the desc field: host, thread and the caller's desc joined by '#'.
            String value = DLockUtil.getHostAddress() + '#' + Thread.currentThread() + '#' + desc;
            try {
                // Each attempt passes the current time as ctime; only a Long 1 reply ends the
                // loop.
                while (!Long.valueOf(1).equals(call(j -> j.eval(ACQUIRE, fullPath,
                        Arrays.asList(token, value, String.valueOf(System.currentTimeMillis()), String.valueOf(LEASE_MILLIS)))))) {
                    if (timeoutMillis >= 0 && System.currentTimeMillis() >= end) {
                        return false;
                    }
                    Thread.sleep(POLL_MILLIS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before the KDException; holds stays unchanged.
                Thread.currentThread().interrupt();
                throw new KDException(e, BosErrorCode.dlock, e.getMessage());
            }
            // Renewal starts only once the lock is won, and first fires a third of the lease
            // later.
            holds++;
            renewal = renewer.scheduleWithFixedDelay(this::renew, LEASE_MILLIS / 3, LEASE_MILLIS / 3, TimeUnit.MILLISECONDS);
            return true;
        }

        private void renew() {
            Object renewed;
            try {
                // A Redis failure skips only this period; the next run tries again within the
                // lease.
                renewed = call(j -> j.eval(RENEW, fullPath,
                        Arrays.asList(token, String.valueOf(LEASE_MILLIS))));
            } catch (RuntimeException e) {
                // tried again at the next period
                return;
            }
            // A reply other than 1 means the hash expired or was forced away, so renewing stops;
            // holds is left as it is, and a later RELEASE finds another owner or no hash and
            // deletes nothing.
            if (!Long.valueOf(1).equals(renewed)) {
                renewal.cancel(false);
            }
        }

        /**
         * Gives the lock back when the last hold ends; a lock taken from it by force is left to
         * its new holder.
         */
        @Override
        public synchronized void unlock() {
            // An unlock without a hold is ignored, and nested holds end early; e.g. two acquires
            // then one unlock leave holds at 1 and the lock kept.
            if (holds <= 0 || --holds > 0) {
                return;
            }
            renewal.cancel(false);
            if (reentrant) {
                // Dropped from this thread's map, so the next createLock makes a fresh lock with a
                // new token.
                thReentrantDLock.get().remove(fullPath);
            }
            call(j -> j.eval(RELEASE, fullPath, Collections.singletonList(token)));
        }

        @Override
        public void close() {
            unlock();
        }

        /**
         * A Redis lock has one mode.
         */
        @Override
        public DLock fastMode() {
            // Both mode switches return this same lock.
            return this;
        }

        @Override
        public DLock stableMode() {
            return this;
        }

        /**
         * The accounts with lock keys under the root, from &lt;root&gt;&lt;account&gt;/... .
         */
        @Override
        public String[] getLockAccountIds() {
            Set<String> ids = new TreeSet<>();
            for (String fullKey : keysUnder(rootPath)) {
                // Takes the text between the root and the next '/'; e.g. root "/dlock/" and key
                // "/dlock/a1/k" give "a1". Keys with no '/' after the root, or with an empty
                // account, are skipped.
                int i = fullKey.indexOf('/', rootPath.length());
                if (i > rootPath.length()) {
                    ids.add(fullKey.substring(rootPath.length(), i));
                }
            }
            // The TreeSet gives sorted order; with no keys the shared empty array is returned.
            return ids.isEmpty() ? empty_strings : ids.toArray(new String[0]);
        }
    }

    private Set<String> keysUnder(String prefix) {
        // Escapes *, ?, [, ] and backslash in the prefix so KEYS matches it literally, then
        // appends '*'.
        return call(j -> j.keys(prefix.replaceAll("([*?\\[\\]\\\\])", "\\\\$1") + '*'));
    }

    @Override
    public Map<String, DLockInfo> getAllLockInfo() {
        // The account root is the full path of an empty key. Each key found is read again by its
        // relative key, and hashes that vanished in between give null and are dropped.
        String prefix = getFullPath("");
        Map<String, DLockInfo> ret = new HashMap<>();
        for (String fullKey : keysUnder(prefix)) {
            DLockInfo info = getLockInfo(fullKey.substring(prefix.length()));
            if (info != null) {
                ret.put(fullKey.substring(prefix.length()), info);
            }
        }
        return ret;
    }

    @Override
    public DLockInfo getLockInfo(String key) {
        String fullPath = getFullPath(key);
        return call(j -> {
            Map<String, String> hash = j.hgetAll(fullPath);
            // An empty map means the key does not exist, so nobody holds the lock.
            if (hash.isEmpty()) {
                return null;
            }
            // A missing ctime reads as 0; the remaining lease in ms from PTTL goes into the info,
            // and the other numeric slots are 0.
            long ctime = Long.parseLong(hash.getOrDefault("ctime", "0"));
            return new DLockInfo(key, fullPath, hash.get("desc"), 0, ctime, j.pttl(fullPath), 0);
        });
    }

    @Override
    public void forceUnlock(String... keys) {
        // Null keys do nothing. Each hash is deleted whatever its owner, and the old holder's next
        // RENEW returns 0 and stops.
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            String fullPath = getFullPath(key);
            call(j -> j.del(fullPath));
        }
    }

    /**
     * A Redis lock keeps no waiters, so clearing it is taking it away.
     */
    @Override
    public void forceClear(String... keys) {
        forceUnlock(keys);
    }
}
