/*
 * Runs the two distributed lockers against the test ZooKeeper, which is started once for the
 * class. The first test holds a ZKLocker lock while a second locker asks for the same path
 * asynchronously. It then checks that nodes written through one session can be read through the
 * other, and that the ephemeral node goes when its session closes. The second test shows a
 * CuratorLocker attempt on a held name failing with KDException after a wait, and the name then
 * being taken asynchronously.
 */
package kd.bos.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import kd.bos.exception.KDException;
import kd.bos.lock.curator.CuratorLocker;
import kd.bos.lock.zk.ZKLocker;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DLockLockersTest {
    private static String url;

    @BeforeAll
    static void startZooKeeper() throws Exception {
        url = TestZooKeeper.start();
    }

    @Test
    void zkLockOfOneSessionBlocksAnotherAndNodesAreShared() throws Exception {
        // A random root keeps runs apart on the shared server.
        String root = "/test/locks-" + UUID.randomUUID();
        ZKLocker a = new ZKLocker(url, 2000, null);
        ZKLocker b = new ZKLocker(url, 2000, null);
        CountDownLatch bHolds = new CountDownLatch(1);
        // While a holds the lock, b's async request waits. After half a second a latch still at 1
        // means b had not entered, and lock returns the lambda's result.
        String got = a.lock(root + "/lock", () -> {
            b.lockAsync(root + "/lock", () -> {
                bHolds.countDown();
                return null;
            });
            LockSupport.parkNanos(500_000_000L);
            return bHolds.getCount() == 1 ? "b waited" : "b got in";
        });
        assertEquals("b waited", got);
        // Once a's body returns and the lock is released, b's callback runs and counts the latch
        // down.
        assertTrue(bHolds.await(5, TimeUnit.SECONDS));

        a.set(root + "/data/x", "1");
        a.setEphemeral(root + "/data/e", "mine");
        assertEquals("1", b.get(root + "/data/x"));
        assertEquals(Arrays.asList("e", "x"), b.getChildren(root + "/data").stream().sorted().toList());
        a.close();
        // Closing a ends its session, so the ephemeral e goes and only the persistent x remains.
        assertEquals(Arrays.asList("x"), b.getChildren(root + "/data"));
        // Deleting the root takes its children too, so the following get gives null.
        b.del(root);
        assertNull(b.get(root + "/data/x"));
        assertTrue(b.getChildren(root).isEmpty());
        b.close();
    }

    @Test
    void curatorLockTimesOutWhileHeldAndRunsAsync() throws Exception {
        CuratorLocker locker = new CuratorLocker(url, 2000, null);
        String name = "locks-" + UUID.randomUUID();
        long start = System.currentTimeMillis();
        // The inner lock on the same name runs while the outer one holds it. It must throw
        // KDException, and that exception is the outer lock's result.
        KDException e = locker.lock(name, () -> assertThrows(KDException.class, () -> locker.lock(name, () -> "never")));
        assertTrue(e.getMessage().contains(name), e.getMessage());
        // The failed attempt takes at least 4000 ms before it gives up.
        assertTrue(System.currentTimeMillis() - start >= 4000);
        CountDownLatch ran = new CountDownLatch(1);
        locker.lockAsync(name, () -> {
            ran.countDown();
            return null;
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        locker.set("/" + name + "/v", "2");
        assertEquals("2", locker.get("/" + name + "/v"));
    }
}
