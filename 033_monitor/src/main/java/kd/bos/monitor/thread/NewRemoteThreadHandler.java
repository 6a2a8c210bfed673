/*
 * Proxies the JSON thread dump of one cluster node. It reads instanceId and live from the query
 * and finds the matching node among those registered in ZooKeeper. It then forwards a GET with the
 * proxy header to that node's /monitor/newthreaddump and relays the answer unchanged. An unknown
 * or absent instanceId gets a "no such node" error object instead of a failure.
 */
package kd.bos.monitor.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.util.HttpClients;
import kd.bos.monitor.util.UriQuery;

/**
 * The thread dump (JSON) of the registered node whose instance id is instanceId, fetched from it.
 */
public class NewRemoteThreadHandler extends InnerHandler {
    /**
     * Read timeout in seconds, taken from the monitor.proxy.readtimeout system property (default
     * 60). A non-numeric value makes parseInt throw while the class initialises.
     */
    private static final int READ_TIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

    public NewRemoteThreadHandler(String context) {
        super(context);
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());
        String instanceId = params.get("instanceId");
        try {
            for (NodeInfo node : ThreadDumpUtil.getSortedNodeInfos()) {
                if (node.getInstanceId() != null && node.getInstanceId().equals(instanceId)) {
                    // live is normalised so that only the literal "true" passes on; any other
                    // value, or none, becomes false.
                    String url = node.getMonitorUrl(false) + "/monitor/newthreaddump?live="
                            + ("true".equals(params.get("live")) ? "true" : "false");
                    // Uses a 5000 ms connect timeout and a read timeout of READ_TIMEOUT seconds in
                    // milliseconds, e.g. 60 gives 60000.
                    writeJson(HttpClients.get(url, Collections.singletonMap(ThreadDumpAllHandler.PROXY_HEADER_KEY,
                            ThreadDumpAllHandler.PROXY_HEADER_VALUE), 5000, READ_TIMEOUT * 1000), exchange);
                    return;
                }
            }
        } catch (Exception e) {
            // A ZooKeeper failure, a connection failure or an error status from the node all
            // become an IOException of this handler.
            throw new IOException(e);
        }
        writeJson("{\"error\":\"no such node\"}", exchange);
    }
}
