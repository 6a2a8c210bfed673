/*
 * Lists the JVM's system properties as a two-column HTML table, headed by this node's ip and
 * instance id. The properties are copied into a TreeMap so the rows come out in name order.
 */
package kd.bos.monitor.sysprop;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Properties;
import java.util.TreeMap;

import kd.bos.instance.Instance;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * This node's system properties as an HTML table, by name.
 */
public class SystemPropHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Properties props = System.getProperties();
        TreeMap<String, String> sorted = new TreeMap<>();
        // stringPropertyNames yields only entries whose key and value are both strings, defaults
        // included, so getProperty returns a value for each name.
        for (String name : props.stringPropertyNames()) {
            sorted.put(name, props.getProperty(name));
        }
        String title = "System properties (" + MonitorConfig.getNodeInfo().getIp() + "/" + Instance.getInstanceId() + ")";
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><title>").append(escape(title)).append("</title></head><body><center><h1>")
                .append(escape(title)).append("</h1></center><table border=\"1\" cellpadding=\"4\">");
        sorted.forEach((k, v) -> sb.append("<tr><td>").append(escape(k)).append("</td><td>").append(escape(v))
                .append("</td></tr>"));
        sb.append("</table></body></html>");
        writeHtml(sb.toString(), exchange);
    }

    private static String escape(String s) {
        // & goes first so the entities made by the later replacements stay intact; for example,
        // a<b becomes a&lt;b.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
