/*
 * Tests ID generation against a ZooKeeper started once for the class. The static ID helpers must
 * produce ascending ids whose creation time, string form, base-36 form and day range decode back
 * consistently. IDService instances made through IDServiceClient must lease distinct worker ids
 * under a ZooKeeper root unique to the test. workerOf recovers the worker field from an id. The
 * tests provoke a clock-back by writing a far-future time into a worker's stored time node.
 */
package kd.bos.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.UUID;

import kd.bos.exception.KDException;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class IDServiceTest {
    private static String url;

    @BeforeAll
    static void startZooKeeper() throws Exception {
        url = TestZooKeeper.start();
    }

    private static int workerOf(long id) {
        // Drops the sequence bits, then masks with MAX_WORKER_COUNT - 1, which isolates the worker
        // field when the count is a power of two; for example, a count of 8 gives mask 7 and keeps
        // three bits.
        return (int) (id >> IDGenner.SEQUENCE_BITS) & (IDGenner.MAX_WORKER_COUNT - 1);
    }

    private static IDServiceConf conf(String root) {
        // For root "id-x" this yields "/" + CLUSTER + "/runtime/id-x", so each random root gives a
        // fresh set of worker leases and stored times.
        return new IDServiceConf(url, "/" + TestZooKeeper.CLUSTER + "/runtime/" + root);
    }

    @Test
    void idsAreMadeUniqueAndDecoded() {
        // Taken before generating, so the decoded creation times can be checked within 5000 ms
        // either way.
        long now = System.currentTimeMillis();
        long id = ID.genLongId();
        long[] ids = ID.genLongIds(1000);
        for (int i = 1; i < ids.length; i++) {
            // The batch of 1000 must be strictly ascending, which is checked pair by pair from
            // index 1.
            assertTrue(ids[i] > ids[i - 1]);
        }
        assertTrue(Math.abs(ID.getCreateTime(id).getTime() - now) < 5000);
        String sid = ID.genStringId();
        assertEquals(sid, ID.toStringId(ID.toLongId(sid)));
        assertTrue(Math.abs(ID.getCreateTime(sid).getTime() - now) < 5000);
        assertEquals(id, ID.longFrom36Radix(ID.longTo36Radix(id)));
        IDRange today = ID.getIDRangeOfDay(new Date());
        assertTrue(today.getMinId() <= id && id <= today.getMaxId());
        // 86400000 ms is one day ahead, and tomorrow's range must start right after today's
        // maximum, so day ranges leave no gap.
        IDRange tomorrow = ID.getIDRangeOfDay(new Date(now + 86400000L));
        assertEquals(today.getMaxId() + 1, tomorrow.getMinId());
    }

    @Test
    void workerIdIsLeasedWhileItsSessionLives() throws Exception {
        IDServiceConf conf = conf("id-" + UUID.randomUUID());
        // Only worker ids 0 and 1 exist, so a third service finds none free.
        conf.setMaxWorkerCount(2);
        IDService a = IDServiceClient.createIDService(conf);
        IDService b = IDServiceClient.createIDService(conf);
        // Leases go lowest first: a receives 0 and b receives 1.
        assertEquals(0, workerOf(a.genLongId()));
        assertEquals(1, workerOf(b.genLongId()));
        KDException full = assertThrows(KDException.class, () -> IDServiceClient.createIDService(conf));
        assertTrue(full.getMessage().contains("No free worker id"), full.getMessage());
        IDServiceClient.close(a);
        assertThrows(IllegalStateException.class, a::genLongId);
        // id 0 is free now but its clock was seen just now: it waits out the reuse delay
        assertThrows(KDException.class, () -> IDServiceClient.createIDService(conf));
        // Overwriting worker 0's last seen time with a long-past value lets the reuse delay count
        // as expired, so c can lease id 0.
        TestZooKeeper.write(conf.getLongWorkerTimePath(0), "1000");
        IDService c = IDServiceClient.createIDService(conf);
        assertEquals(0, workerOf(c.genLongId()));
        IDServiceClient.close(b);
        IDServiceClient.close(c);
    }

    @Test
    @Timeout(60)
    void clockBackClosesOrRestartsTheWorker() throws Exception {
        IDServiceConf conf = conf("id-" + UUID.randomUUID());
        conf.setSessionTimeout(1000);
        conf.setClockBackStrategy(IDClockBackStrategy.throw_exception);
        IDService thrower = IDServiceClient.createIDService(conf);
        // One hour (3600000 ms) ahead of now; stored in a worker's time node, it puts the worker's
        // own clock behind.
        String future = String.valueOf(System.currentTimeMillis() + 3600000L);
        TestZooKeeper.write(conf.getLongWorkerTimePath(workerOf(thrower.genLongId())), future);
        // Under throw_exception the worker is reported dead within 10 s, and genLongId then
        // throws.
        assertTrue(Await.until(() -> thrower.getStatus().contains("deadWorker=1"), 10000));
        assertThrows(IllegalStateException.class, thrower::genLongId);

        // Same root with abandon_then_restart: the service drops the worker whose stored time is
        // ahead and leases another one, so later ids carry a different worker id.
        conf.setClockBackStrategy(IDClockBackStrategy.abandon_then_restart);
        IDService restarter = IDServiceClient.createIDService(conf);
        int before = workerOf(restarter.genLongId());
        TestZooKeeper.write(conf.getLongWorkerTimePath(before), future);
        // Polls genLongId until the worker field changes, which gives the restart time to happen.
        assertTrue(Await.until(() -> workerOf(restarter.genLongId()) != before, 10000));
        assertNotEquals(before, workerOf(restarter.genLongId()));
        IDServiceClient.close(restarter);
    }
}
