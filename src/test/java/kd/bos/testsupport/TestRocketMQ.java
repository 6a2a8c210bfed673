/*
 * Brings up a name server, then a broker that registers with it, both sharing one temp home
 * directory. The address is cached only after both have started, under the class lock, so later
 * calls get the running pair. Every port comes from Http.freePort, and the broker's port is chosen
 * so that the port two below it is free as well.
 */
package kd.bos.testsupport;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * One RocketMQ 4.9 name server and broker for the test JVM, in-process on free loopback ports
 * (store in a temp folder). namesrvAddr() starts them once and returns the name server's "host:port".
 */
public final class TestRocketMQ {
    private static String namesrvAddr;

    private TestRocketMQ() {
    }

    public static synchronized String namesrvAddr() throws Exception {
        if (namesrvAddr == null) {
            // Set before anything starts, so clients of this JVM do not send over the broker's VIP
            // channel, the fast port two below its listen port.
            System.setProperty("com.rocketmq.sendMessageWithVIPChannel", "false");
            Path home = Files.createTempDirectory("rocketmq");
            NamesrvConfig namesrvConfig = new NamesrvConfig();
            namesrvConfig.setRocketmqHome(home.toString());
            namesrvConfig.setKvConfigPath(home.resolve("kvConfig.json").toString());
            namesrvConfig.setConfigStorePath(home.resolve("namesrv.properties").toString());
            NettyServerConfig namesrvNetty = new NettyServerConfig();
            namesrvNetty.setListenPort(Http.freePort());
            NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
            namesrv.initialize();
            namesrv.start();
            // The address is built from the port handed to the Netty config, which the broker
            // below registers with.
            String addr = "127.0.0.1:" + namesrvNetty.getListenPort();

            BrokerConfig brokerConfig = new BrokerConfig();
            brokerConfig.setRocketmqHome(home.toString());
            brokerConfig.setBrokerName("test-broker");
            brokerConfig.setNamesrvAddr(addr);
            brokerConfig.setBrokerIP1("127.0.0.1");
            // Topics the tests send to are created on their first use.
            brokerConfig.setAutoCreateTopicEnable(true);
            NettyServerConfig brokerNetty = new NettyServerConfig();
            brokerNetty.setListenPort(brokerPort());
            MessageStoreConfig store = new MessageStoreConfig();
            store.setStorePathRootDir(home.resolve("store").toString());
            store.setStorePathCommitLog(home.resolve("store/commitlog").toString());
            // Each commit log file is mapped at 16 * 1024 * 1024 = 16777216 bytes, which keeps the
            // temp store small.
            store.setMappedFileSizeCommitLog(16 * 1024 * 1024);
            store.setHaListenPort(Http.freePort());
            BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
            broker.initialize();
            broker.start();
            // Assigned last: if any start step throws, the field stays null and the next call
            // starts over.
            namesrvAddr = addr;
        }
        return namesrvAddr;
    }

    /**
     * A free port whose port - 2 (the broker's fast port) is free too.
     */
    private static int brokerPort() throws Exception {
        while (true) {
            int port = Http.freePort();
            // Binding port - 2 tests that it is free; for example, a draw of 40002 checks 40000. A
            // taken port makes the constructor throw, the catch drops it, and the loop draws again
            // until both are free.
            try (ServerSocket fast = new ServerSocket(port - 2)) {
                return port;
            } catch (Exception e) {
                // taken, try another
            }
        }
    }
}
