package kd.bos.fake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.fake.redis.JedisClientFake;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.Http;
import kd.bos.testsupport.TestZooKeeper;
import redis.clients.jedis.ListPosition;

/**
 * The lightweight deployment: BosLightWeightDeployInit serving the web app on its own config
 * centre (a process of its own), and the fakes it uses for Redis and RabbitMQ.
 */
public class LightWeightDeployTest {

    @Test
    void startsWithEmbeddedZooKeeperAndServes() throws Exception {
        int web = Http.freePort();
        File dir = Files.createTempDirectory("lightweight").toFile();
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath()));
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("--add-")).forEach(cmd::add);
        cmd.addAll(List.of("-Dembed.zookeeper.port=" + Http.freePort(), "-Dembed.zookeeper.dir=" + dir,
                "-DJETTY_WEB_PORT=" + web, "-DJETTY_WEBAPP_PATH=043_service/src/main/webapp",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "kd.bos.BosLightWeightDeployInit"));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
        try {
            assertTrue(Await.until(() -> {
                try {
                    return Http.call("GET", "http://127.0.0.1:" + web + "/ierp/").statusCode() == 200;
                } catch (Exception e) {
                    return false;
                }
            }, 60_000), () -> read(new File(dir, "out.log")));
        } finally {
            p.destroy();
            p.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void fakesDoTheRedisAndMQWork() throws Exception {
        TestZooKeeper.start();
        System.setProperty("lightweightdeploy", "true");
        try {
            JedisClient redis = RedisFactory.getJedisClient("lightweight-test");
            assertTrue(redis instanceof JedisClientFake);
            redis.rpush("lw.list", "a", "c");
            redis.linsert("lw.list", ListPosition.BEFORE, "c", "b");
            assertEquals(List.of("a", "b", "c"), redis.lrange("lw.list", 0, 2));
            assertEquals(List.of("b", "c"), redis.lrange("lw.list", -2, -1));
            // SET NX, as the kdtx server's lock takes it, leaves a key that is there
            redis.set("lw.nx", "1", "NX", "EX", 60);
            assertNull(redis.set("lw.nx", "2", "NX", "EX", 60));
            assertEquals("1", redis.get("lw.nx"));

            QueueDef queue = new QueueDef();
            queue.setName("lw" + System.nanoTime());
            ConsumerDef consumer = new ConsumerDef();
            consumer.setClassName(Recorder.class.getName());
            queue.setConsumers(List.of(consumer));
            QueueManager.add("lw", queue);
            MQFactory.get().createSimplePublisher("lw", queue.getName()).publish("hello fake");
            assertEquals("hello fake", Recorder.got.poll(10, TimeUnit.SECONDS));
        } finally {
            System.clearProperty("lightweightdeploy");
        }
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    public static class Recorder implements MessageConsumer {
        static final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(Object message, String routeKey, boolean redelivered, MessageAcker acker) {
            got.add(message);
        }
    }
}
