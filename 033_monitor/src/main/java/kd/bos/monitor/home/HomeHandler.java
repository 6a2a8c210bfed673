package kd.bos.monitor.home;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.thread.ThreadDumpUtil;

/**
 * The monitor's home: the cluster's pages and the registered nodes, each with links to its pages
 * through the proxy.
 */
public class HomeHandler extends AbstractHttpHandler {
    private static final String[][] CLUSTER_PAGES = { { "threaddumpall", "Cluster thread dump" },
            { "logquery", "Log query" }, { "redis", "Redis" }, { "rabbit/", "RabbitMQ" }, { "tc/", "Trace" },
            { "metric/", "Metrics" }, { "loginOut", "Logout" } };
    private static final String[][] NODE_PAGES = { { "/monitor0/threaddump", "thread dump" },
            { "/monitor0/systemproperties", "system properties" }, { "/monitor0/datasource", "data sources" },
            { "/monitor0/dlock", "dlock" }, { "/monitor0/speedtest", "speed test" },
            { "/monitor0/meminfo/", "memory" } };

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String home = path.substring(0, path.indexOf("/monitor") + "/monitor/".length());
        List<NodeInfo> nodes;
        try {
            nodes = ThreadDumpUtil.getSortedNodeInfos();
        } catch (Exception e) {
            throw new IOException(e);
        }
        String title = "Monitor - " + Instance.getClusterName();
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><title>").append(escape(title)).append("</title></head><body><h1>")
                .append(escape(title)).append("</h1><p>");
        for (String[] page : CLUSTER_PAGES) {
            sb.append("<a href=\"").append(home).append(page[0]).append("\">").append(page[1]).append("</a>&nbsp; ");
        }
        sb.append("</p><table border=\"1\" cellpadding=\"4\"><tr><th>app</th><th>instance</th><th>ip</th>")
                .append("<th>monitor port</th><th>web port</th><th>start time</th><th></th></tr>");
        for (NodeInfo node : nodes) {
            sb.append("<tr><td>").append(escape(node.getAppName())).append("</td><td>")
                    .append(escape(node.getInstanceId())).append("</td><td>").append(escape(node.getIp()))
                    .append("</td><td>").append(escape(node.getMonitorPort())).append("</td><td>")
                    .append(escape(node.getWebPort())).append("</td><td>").append(escape(node.getStartTime()))
                    .append("</td><td>");
            for (String[] page : NODE_PAGES) {
                String url = node.getMonitorUrl(false) + page[0];
                sb.append("<a href=\"").append(home).append("proxy?url=")
                        .append(URLEncoder.encode(url, StandardCharsets.UTF_8)).append("\">").append(page[1])
                        .append("</a>&nbsp; ");
            }
            sb.append("</td></tr>");
        }
        sb.append("</table></body></html>");
        writeHtml(sb.toString(), exchange);
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
