package kd.bos.testsupport;

import java.nio.file.Files;
import java.util.Arrays;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * One real Elasticsearch 6.8 node for the test JVM, in-process on free loopback ports (single-node
 * discovery, data in a temp folder; by-query deletes and updates through the reindex module).
 * httpHost() starts it once and returns its http "host:port"; transportPort() its transport port.
 */
public final class TestElasticsearch extends Node {
    private static String httpHost;
    private static int transportPort;

    private TestElasticsearch(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null), Arrays.asList(Netty4Plugin.class, ReindexPlugin.class), true);
    }

    @Override
    protected void registerDerivedNodeNameWithLogger(String nodeName) {
    }

    public static synchronized String httpHost() throws Exception {
        if (httpHost == null) {
            int http = Http.freePort();
            transportPort = Http.freePort();
            Settings settings = Settings.builder()
                    .put("path.home", Files.createTempDirectory("es").toString())
                    .put("cluster.name", "test-es")
                    .put("network.host", "127.0.0.1")
                    .put("http.port", http)
                    .put("transport.tcp.port", transportPort)
                    .put("discovery.type", "single-node")
                    .build();
            new TestElasticsearch(settings).start();
            httpHost = "127.0.0.1:" + http;
        }
        return httpHost;
    }

    public static synchronized int transportPort() throws Exception {
        httpHost();
        return transportPort;
    }
}
