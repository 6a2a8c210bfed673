package kd.bos.testsupport;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Extra redis-server processes (the installed /usr/bin/redis-server) on free loopback ports, for
 * sharded, sentinel and cluster tests. They run until the test JVM ends (the pools the factories
 * keep, e.g. a sentinel pool's listener, outlive a test class).
 */
public final class TestRedis {
    private static final List<Process> processes = new ArrayList<>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> processes.forEach(Process::destroy)));
    }

    /**
     * Starts a server (extra arguments such as "--cluster-enabled", "yes"); returns its port.
     */
    public int server(String... extra) throws Exception {
        int port = freePort();
        File dir = Files.createTempDirectory("redis").toFile();
        List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/redis-server", "--port", String.valueOf(port),
                "--bind", "127.0.0.1", "--save", "", "--appendonly", "no", "--daemonize", "no", "--dir", dir.getPath()));
        cmd.addAll(Arrays.asList(extra));
        return start(cmd, port);
    }

    /**
     * Starts a sentinel watching the master on masterPort as "mymaster"; returns its port.
     */
    public int sentinel(int masterPort) throws Exception {
        int port = freePort();
        File conf = File.createTempFile("sentinel", ".conf");
        Files.write(conf.toPath(), ("port " + port + "\nbind 127.0.0.1\nsentinel monitor mymaster 127.0.0.1 "
                + masterPort + " 1\n").getBytes(StandardCharsets.UTF_8));
        return start(Arrays.asList("/usr/bin/redis-server", conf.getPath(), "--sentinel"), port);
    }

    /**
     * Starts n cluster-enabled servers and joins them as a cluster of n masters; returns the ports.
     */
    public int[] cluster(int n) throws Exception {
        int[] ports = new int[n];
        List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/redis-cli", "--cluster", "create"));
        for (int i = 0; i < n; i++) {
            File conf = File.createTempFile("nodes", ".conf");
            conf.delete();
            ports[i] = server("--cluster-enabled", "yes", "--cluster-config-file", conf.getPath());
            cmd.add("127.0.0.1:" + ports[i]);
        }
        cmd.add("--cluster-yes");
        Process create = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (create.waitFor() != 0) {
            throw new IllegalStateException("redis-cli --cluster create failed");
        }
        for (int port : ports) {
            Await.until(() -> {
                try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                    return jedis.clusterInfo().contains("cluster_state:ok");
                }
            }, 10000);
        }
        return ports;
    }

    private int start(List<String> cmd, int port) throws Exception {
        processes.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        if (!Await.until(() -> ping(port), 10000)) {
            throw new IllegalStateException("redis-server did not start on " + port);
        }
        return port;
    }

    private static boolean ping(int port) {
        try (Jedis jedis = new Jedis("127.0.0.1", port)) {
            return "PONG".equals(jedis.ping());
        } catch (JedisDataException e) {
            return true; // up, asks for a password
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A free port whose cluster bus port (port + 10000) is free too.
     */
    private static int freePort() throws Exception {
        while (true) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            if (port + 10000 < 65536) {
                try (ServerSocket bus = new ServerSocket(port + 10000)) {
                    return port;
                } catch (Exception ignore) {
                    // bus port taken, try another
                }
            }
        }
    }
}
