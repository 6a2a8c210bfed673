package kd.bos.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestEnv;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.config.UsageConfig;
import kd.bos.mq.init.MQAppGroupListener;
import kd.bos.mq.init.MQInit;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.MQGrayManager;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.dynamic.AbstractDynamicQueueManager;
import kd.bos.testsupport.Await;

/**
 * The MQ jobs on the local RabbitMQ: queues declared in config with their consumers started by
 * MQInit, publish and consume, publish after DB commit, dead letter, broadcast, a queue added, counted
 * and deleted at run time, a gray release switched to the standard queue.
 */
public class MQRabbitJobsTest {
    /**
     * Each run gets a fresh region: nanoTime modulo 1,000,000,000 written in base 36 is at most
     * six characters. Every queue name here carries the region as a prefix (REGION + ".dlx"), so
     * the queues of separate runs on one broker stay apart.
     */
    static final String REGION = "mqt" + Long.toString(System.nanoTime() % 1_000_000_000L, 36);

    @BeforeAll
    static void setUp() throws Exception {
        // The database comes first because the publish-after-commit and dead-letter tests need it.
        DBTestEnv.start();
        // The server setting is newline-separated key=value pairs. The dead-letter test copies it
        // to mq.dlx.server, so dead letters go to this same broker.
        System.setProperty("mq.server", "type=rabbitmq\nhost=127.0.0.1\nport=5672\nuser=guest\npassword=guest\nvhost=/");
        // Both sequential queues use the Seq consumer, so Seq.got receives messages from both. All
        // five queues are declared non-durable.
        UsageConfig.injectRegions("<root><region name=\"" + REGION + "\">"
                + "<queue name=\"plain\" durable=\"false\"><consumer class=\"" + Plain.class.getName() + "\"/></queue>"
                + "<queue name=\"tx\" durable=\"false\"><consumer class=\"" + Tx.class.getName() + "\"/></queue>"
                + "<queue name=\"dlx\" durable=\"false\"><consumer class=\"" + Dlx.class.getName() + "\"/></queue>"
                + "<queue name=\"seq1\" durable=\"false\" sequential=\"true\"><consumer class=\"" + Seq.class.getName() + "\"/></queue>"
                + "<queue name=\"seq2\" durable=\"false\" sequential=\"true\"><consumer class=\"" + Seq.class.getName() + "\"/></queue>"
                + "</region></root>");
        // Init reads mq.server and the injected regions, so it must run after the two steps above.
        MQInit.init();
    }

    @AfterAll
    static void tearDown() {
        DBTestEnv.leave();
    }

    @Test
    void publishAndConsume() throws Exception {
        // Plain.got is static, so the message is seen from the consumer's thread. If nothing
        // arrives, poll returns null after 10 seconds and the assertEquals fails instead of
        // hanging.
        MQFactory.get().createSimplePublisher(REGION, "plain").publish("hello");
        assertEquals("hello", Plain.got.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void everySequentialQueueOfARegionIsConsumedOnceThisNodeIsMaster() throws Exception {
        MQFactory.get().createSimplePublisher(REGION, "seq1").publish("one");
        MQFactory.get().createSimplePublisher(REGION, "seq2").publish("two");
        // The two results are compared as a set because the two queues are consumed on their own
        // and their arrival order is not fixed. Each poll waits 20 seconds, leaving time for this
        // node to become master, as the test name states.
        assertEquals(Set.of("one", "two"), Set.of(Seq.got.poll(20, TimeUnit.SECONDS), Seq.got.poll(20, TimeUnit.SECONDS)));
    }

    @Test
    void publishAfterCommitOnlyDeliversCommittedMessages() throws Exception {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(REGION, "tx");
        // TX.required opens a transaction. Closing the handle without markRollback commits it, and
        // only then is the first message sent.
        try (TXHandle h = TX.required()) {
            publisher.publishInDbTranscation("basedata", "committed");
        }
        try (TXHandle h = TX.required()) {
            publisher.publishInDbTranscation("basedata", "rolled back");
            // The transaction is marked for rollback, so on close publishInDbTranscation's message
            // is dropped.
            h.markRollback();
        }
        // The committed message arrives first. Four more seconds with nothing shows that the
        // rolled-back message was never sent.
        assertEquals("committed", Tx.got.poll(15, TimeUnit.SECONDS));
        assertNull(Tx.got.poll(4, TimeUnit.SECONDS));
    }

    @Test
    void deadLetteredMessagesAreRecordedAndMovedAtMostThreeTimes() throws Exception {
        DBRoute route = DBRoute.basedata;
        // The dead-letter table is created only when absent, so reruns on the same database reuse
        // it. This queue's rows are deleted in the finally block.
        if (!DB.exitsTable(route, "t_dlx_message")) {
            DB.execute(route, "create table t_dlx_message (fid bigint not null, fstatus int, fcreatetime datetime, "
                    + "fupdatetime datetime, fmessage longblob, fregion varchar(100), fqueue varchar(200), fcount int default 1, primary key (fid))");
        }
        // Rows are recorded under the real queue name: the region and the queue name joined by a
        // dot.
        String queue = REGION + ".dlx";
        // Dead-letter handling is switched on through three system properties for this database
        // account. Of the three, only mq.dlx.enable is cleared in the finally block.
        System.setProperty("mq.dlx.server", System.getProperty("mq.server"));
        System.setProperty("mq.dlx.accountids", DBTestEnv.ACCOUNT);
        System.setProperty("mq.dlx.enable", "true");
        try {
            MQFactory.get().createSimplePublisher(REGION, "dlx").publish("dead");
            // here the dead-letter server is this one, so the moved message comes back until its third move
            assertTrue(Await.until(() -> Integer.valueOf(3).equals(DB.query(route,
                    "select fcount from t_dlx_message where fqueue = ? and fstatus = 0", new Object[] { queue },
                    rs -> rs.next() ? rs.getInt(1) : null)), 20_000));
            // After the count has reached 3, a one-second poll shows the Dlx consumer never got
            // the message.
            assertNull(Dlx.got.poll(1, TimeUnit.SECONDS));
        } finally {
            System.clearProperty("mq.dlx.enable");
            DB.execute(route, "delete from t_dlx_message where fqueue = ?", new Object[] { queue });
        }
    }

    @Test
    void broadcastRunsTheMethodOnOtherNodesOnly() throws Exception {
        // A per-call tag is appended to each message, so nextOfRun can pick this call's messages
        // out of the shared heard queue.
        String run = " " + System.nanoTime();
        String self = System.getProperty("instanceId");
        // instanceId is switched to another value while sending, so this broadcast comes from
        // another node. The old value, or its absence, is put back in the finally block.
        System.setProperty("instanceId", "other-node");
        try {
            BroadcastService.broadcastMessage(MQRabbitJobsTest.class.getName(), "hear", new Object[] { "from other " + run });
        } finally {
            if (self == null) {
                System.clearProperty("instanceId");
            } else {
                System.setProperty("instanceId", self);
            }
        }
        // This one is sent under the node's own instanceId, and the test expects it not to reach
        // hear here.
        BroadcastService.broadcastMessage(MQRabbitJobsTest.class.getName(), "hear", new Object[] { "from self " + run });
        assertEquals("from other " + run, nextOfRun(run, 10));
        // Two more seconds with nothing of this run shows the self-sent broadcast was not run on
        // this node.
        assertNull(nextOfRun(run, 2));
    }

    /** The next message heard of this run: other test runs on the same RabbitMQ share the broadcast exchange. */
    private static String nextOfRun(String run, int seconds) throws InterruptedException {
        // A fixed deadline keeps the total wait within the given seconds, however many messages
        // from other runs are skipped.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // Each poll waits only for the time left. Once the deadline has passed, poll returns at
        // once, with null if the queue is empty.
        for (Object m; (m = heard.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null;) {
            if (m.toString().endsWith(run)) {
                return m.toString();
            }
        }
        return null;
    }

    @Test
    void publisherOfUndeclaredQueueIsRefused() {
        // The injected region has no queue named none, so creating the publisher throws with the
        // configuration error code.
        KDException e = assertThrows(KDException.class, () -> MQFactory.get().createSimplePublisher(REGION, "none"));
        assertEquals(BosErrorCode.rabbitmqConfiguration, e.getErrorCode());
    }

    @Test
    void queueAddedAtRunTimeIsCountedAndDeleted() {
        // This queue is defined in code rather than in config: non-durable, with one Plain
        // consumer.
        QueueDef def = new QueueDef();
        def.setName("admin");
        def.setDuration(false);
        ConsumerDef consumer = new ConsumerDef();
        consumer.setClassName(Plain.class.getName());
        def.setConsumers(List.of(consumer));
        // QueueManager.add starts the consumer at run time. getRealQueueName then gives the name
        // that the count calls below take.
        QueueManager.add(REGION, def);
        String queue = QueueManager.getRealQueueName(REGION, "admin");
        MQGrayManager admin = MQGrayManager.get(REGION);
        // There is exactly one consumer, the Plain one from this definition, and no message yet.
        assertEquals(1, admin.consumerCount(REGION, queue));
        assertEquals(0, admin.messageCount(REGION, queue));
        // deleteQueue takes the short name and returns true. After it, counting the deleted queue
        // throws.
        assertTrue(AbstractDynamicQueueManager.get(REGION).deleteQueue("admin"));
        assertThrows(KDException.class, () -> admin.messageCount(REGION, queue));
    }

    @Test
    void afterAGrayReleaseSwitchEveryPublishGoesToTheStandardQueue() throws Exception {
        publishThriceAfterAGrayReleaseSwitch(REGION, 20);
    }

    /** The gray release job on the region's server (MQRocketJobsTest runs it on RocketMQ). */
    static void publishThriceAfterAGrayReleaseSwitch(String region, int seconds) throws Exception {
        // The app id is built from the region, so the RabbitMQ and RocketMQ runs use different app
        // ids. The appgroup property is set before the queue is added and cleared in the finally
        // block.
        String appId = region + "app";
        System.setProperty("appgroup." + appId, "gray");
        try {
            QueueDef def = new QueueDef();
            def.setName("gray");
            def.setAppid(appId);
            def.setDuration(false);
            ConsumerDef consumer = new ConsumerDef();
            consumer.setClassName(Gray.class.getName());
            def.setConsumers(List.of(consumer));
            QueueManager.add(region, def);
            // The consumers map is keyed by the region followed by the real queue name. The cast
            // gives a handle for checking isStarted after the switch.
            Consumer grayConsumer = (Consumer) QueueManager.getConsumers().get(region + QueueManager.getRealQueueName(region, "gray"));
            // The publisher is created before the switch and reused after it, so the test covers a
            // publisher that already exists when the switch happens.
            MessagePublisher publisher = MQFactory.get().createSimplePublisher(region, "gray");
            // appgroup.main.<appId> names this node's group: its queues move to the standard ones
            new MQAppGroupListener().grayToProductionNode(appId, "gray");
            // Waits up to seconds × 1000 ms for the gray queue's consumer to stop before
            // publishing; that is 20,000 ms on RabbitMQ.
            assertTrue(Await.until(() -> !grayConsumer.isStarted(), seconds * 1000L), "the gray queue's consumer stopped");
            for (String message : List.of("one", "two", "three")) {
                publisher.publish(message);
            }
            // All three messages still reach Gray.got after its gray-queue consumer has stopped.
            // Their order is not checked.
            assertEquals(Set.of("one", "two", "three"), Set.of(Gray.got.poll(seconds, TimeUnit.SECONDS),
                    Gray.got.poll(seconds, TimeUnit.SECONDS), Gray.got.poll(seconds, TimeUnit.SECONDS)));
        } finally {
            System.clearProperty("appgroup." + appId);
        }
    }

    /**
     * Filled by hear, the method that the broadcasts name. It takes broadcasts from any run on the
     * broker, which is why nextOfRun filters by tag.
     */
    static final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();

    /**
     * Public and static because broadcastMessage names it only by class name, method name and one
     * String argument.
     */
    public static void hear(String s) {
        heard.add(s);
    }

    /**
     * Each message is recorded in a static queue. Every subclass hides got with a field of its
     * own, so messages of different queues never mix.
     */
    public static class Plain implements MessageConsumer {
        static final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(Object message, String routeKey, boolean redelivered, MessageAcker acker) {
            got.add(message);
        }
    }

    /**
     * onMessage is overridden too, because Plain's method would add to Plain.got and not to this
     * class's field.
     */
    public static class Tx extends Plain {
        static final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(Object message, String routeKey, boolean redelivered, MessageAcker acker) {
            got.add(message);
        }
    }

    public static class Gray extends Plain {
        static final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(Object message, String routeKey, boolean redelivered, MessageAcker acker) {
            got.add(message);
        }
    }

    public static class Seq extends Plain {
        static final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(Object message, String routeKey, boolean redelivered, MessageAcker acker) {
            got.add(message);
        }
    }

    public static class Dlx extends Plain {
        static final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(Object message, String routeKey, boolean redelivered, MessageAcker acker) {
            got.add(message);
        }
    }
}
