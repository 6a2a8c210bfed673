package kd.bos.monitor.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.util.UriQuery;

/**
 * This node's part of the cluster thread dump (ThreadDumpAllHandler): a heading naming the node,
 * then its threads (live, threadname as in ThreadDumpHandler).
 */
public class ThreadDumpProxyHandler extends InnerHandler {

    public ThreadDumpProxyHandler(String context) {
        super(context);
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());
        NodeInfo node = MonitorConfig.getNodeInfo();
        String html = "<h2>" + ThreadDumpUtil.escape(node.getAppName() + " " + node.getIp() + ":"
                + node.getMonitorPort() + " (" + node.getInstanceId() + ")") + "</h2>"
                + ThreadDumpUtil.dumpHtml("true".equals(params.get("live")), params.get("threadname"));
        writeHtml(html, exchange);
    }
}
