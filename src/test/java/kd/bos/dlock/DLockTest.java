/*
 * Tests DLock against the test ZooKeeper, started once in startZooKeeper, and once against Redis.
 * Each test takes a fresh random key, so tests do not share locks. otherGets acts as a second
 * holder by trying the same key from a pool thread. The tests cover blocking between clients,
 * reentrancy, forced unlock and clear, refused keys, and switching the lock type through the
 * config centre and back.
 */
package kd.bos.dlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kd.bos.dlock.curator.CuratorLockManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DLockTest {
    private static String url;

    @BeforeAll
    static void startZooKeeper() throws Exception {
        // Kept so the first test can open a second Curator connection to the same server.
        url = TestZooKeeper.start();
    }

    private static String key() {
        return "dlocktest/k-" + UUID.randomUUID();
    }

    /** Tries the lock on another thread, as another holder would. */
    private static boolean otherGets(String key, long millis) {
        // supplyAsync runs on the common pool, so the try comes from a thread other than the
        // caller's; join waits for its result.
        return CompletableFuture.supplyAsync(() -> {
            DLock other = DLock.create(key).fastMode();
            boolean got = other.tryLock(millis);
            other.unlock();
            return got;
        }).join();
    }

    @Test
    void lockBlocksOtherClientsUntilUnlocked() throws Exception {
        String key = key();
        DLock a = DLock.create(key, "job one");
        a.lock();
        assertFalse(otherGets(key, 300));
        // a second ZooKeeper connection sees the lock too
        CuratorLockManager second = new CuratorLockManager(url.replace("127.0.0.1", "localhost"),
                "/" + TestZooKeeper.CLUSTER + "/runtime/__dlock__", DLockMode.performance);
        // maskStoreKey gives the stored form of the key, so this lock contends with a.
        DLock viaSecond = second.createLock(DLockKeys.maskStoreKey(key), null, false);
        assertFalse(viaSecond.tryLock(300));
        DLockInfo info = DLock.getAllLockInfo().get(key);
        assertEquals("job one", info.getDesc());
        assertEquals(info.getOwner(), DLock.getLockInfo(key).getOwner());
        a.unlock();
        // The info is gone as soon as a unlocks, before the second connection takes the lock.
        assertNull(DLock.getLockInfo(key));
        assertTrue(viaSecond.tryLock(2000));
        viaSecond.unlock();
        assertTrue(otherGets(key, 2000));
    }

    @Test
    void reentrantLockIsReleasedByTheLastUnlock() {
        String key = key();
        DLock r = DLock.createReentrant(key);
        r.lock();
        // For the same key, createReentrant gives back the same object, and tryLock succeeds while
        // it is held, so r is now held twice.
        assertSame(r, DLock.createReentrant(key));
        assertTrue(r.tryLock(10));
        // After one of the two unlocks the lock is still held, so the other thread fails.
        r.unlock();
        assertFalse(otherGets(key, 300));
        r.unlock();
        assertTrue(otherGets(key, 2000));
        // the same thread can take it again after its last unlock
        r.lock();
        assertFalse(otherGets(key, 300));
        r.unlock();
    }

    @Test
    void forceUnlockFreesAHeldLockAndForceClearDropsIt() {
        String key = key();
        DLock a = DLock.create(key);
        a.lock();
        // forceUnlock frees the lock while a still holds it; forceClear then removes its info from
        // both lookups.
        DLock.forceUnlock(key);
        assertTrue(otherGets(key, 2000));
        DLock.forceClear(key);
        assertNull(DLock.getLockInfo(key));
        assertFalse(DLock.getAllLockInfo().containsKey(key));
        a.unlock();
    }

    @Test
    void unavailableKeysAreRefused() {
        // A blank key, a trailing slash and a parent-path segment are each refused with
        // BosErrorCode.dlock.
        for (String key : new String[] {" ", "a/", "a/../b"}) {
            KDException e = assertThrows(KDException.class, () -> DLock.create(key));
            assertEquals(BosErrorCode.dlock, e.getErrorCode());
        }
    }

    @Test
    void redisTypeKeepsLocksInRedis() throws Exception {
        // The Redis address is a system property and the lock type a config centre value; the poll
        // waits until create returns a class whose name contains redis.
        System.setProperty("DLock.redis", "127.0.0.1:6379");
        TestZooKeeper.setCommon("DLock.type", "redis");
        try {
            assertTrue(Await.until(() -> DLock.create("probe").getClass().getName().contains("redis"), 10000));
            String key = key();
            DLock a = DLock.create(key, "in redis");
            a.lock();
            assertFalse(otherGets(key, 300));
            DLockInfo info = DLock.getAllLockInfo().get(key);
            assertEquals("in redis", info.getDesc());
            // A positive pttl means the Redis lock has time left to live.
            assertTrue(info.getPttl() > 0);
            DLock.forceUnlock(key);
            assertTrue(otherGets(key, 2000));
            a.unlock();
            assertNull(DLock.getLockInfo(key));
        } finally {
            // finally switches back to ZooKeeper and waits until create no longer gives a Redis
            // lock.
            TestZooKeeper.setCommon("DLock.type", "zookeeper");
            assertTrue(Await.until(() -> !DLock.create("probe").getClass().getName().contains("redis"), 10000));
        }
    }
}
