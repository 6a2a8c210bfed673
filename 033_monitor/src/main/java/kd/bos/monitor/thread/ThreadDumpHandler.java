/*
 * Renders this node's thread dump as an HTML page. The page has a title with the node's ip and
 * instance id, four filter links and then the dump from ThreadDumpUtil.dumpHtml. With a proxyurl
 * parameter, the links are routed through that proxy, so a page viewed through another node keeps
 * linking through it. When the classic pages are turned off, the handler answers 404 instead.
 */
package kd.bos.monitor.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.util.ClassicTo404;
import kd.bos.monitor.util.UriQuery;

/**
 * This node's thread dump page: all threads, or the runnable ones (live=true), or those whose
 * name holds threadname; its links go through the proxy proxyurl when the page came through one.
 */
public class ThreadDumpHandler extends InnerHandler {

    public ThreadDumpHandler(String context) {
        super(context);
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // This check must come before anything is written. Once it returns true the exchange is
        // already closed.
        if (ClassicTo404.redirectTo404(exchange)) {
            return;
        }
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());
        String proxyurl = params.get("proxyurl");
        // Behind a proxy, links use this node's own monitor URL plus the handler's path, which the
        // proxy can fetch, rather than the path the browser saw.
        String uri = proxyurl == null ? exchange.getRequestURI().getPath()
                : MonitorConfig.getNodeInfo().getMonitorUrl(false) + getInnerHandlerUrl();
        String title = "Thread dump (" + MonitorConfig.getNodeInfo().getIp() + "/" + Instance.getInstanceId() + ")";
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><title>").append(ThreadDumpUtil.escape(title)).append("</title></head><body>");
        sb.append("<center><h1>").append(ThreadDumpUtil.escape(title)).append("</h1></center>");
        String proxyParam = proxyurl == null ? "" : "&proxyurl=" + proxyurl;
        String[][] links = { { "All thread", "live=false" }, { "living thread", "live=true" },
                { "web request thread", "threadname=http-request-pool&live=false" },
                { "service thread", "threadname=DubboServerHandler&live=false" } };
        for (String[] link : links) {
            // Each link is uri?filter plus the proxy parameter, routed through encodeProxy and
            // then HTML-escaped. For example, with no proxy "/monitor/threaddump?live=true" is
            // written as is, while the '&' in "threadname=...&live=false" becomes &amp; inside the
            // attribute.
            sb.append("<a href=\"")
                    .append(ThreadDumpUtil.escape(ThreadDumpUtil.encodeProxy(uri + "?" + link[1] + proxyParam, proxyurl)))
                    .append("\">").append(link[0]).append("</a>&nbsp;");
        }
        // Only the literal "true" turns on the runnable-only filter. An absent threadname shows
        // all threads.
        sb.append(ThreadDumpUtil.dumpHtml("true".equals(params.get("live")), params.get("threadname")));
        sb.append("</body></html>");
        writeHtml(sb.toString(), exchange);
    }
}
