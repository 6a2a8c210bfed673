/*
 * Serves an HTML page of thread dumps for every node in the cluster. handle0 writes a title with
 * filter links, then fetches each node's dump through that node's threaddumpproxy URL and streams
 * the results one after another into the same response. The sorted node list from ThreadDumpUtil
 * sets both the node count in the title and the order of the fetches. Each fetch sends the fixed
 * proxy header pair and uses the class-wide read timeout. A node that fails gets an error heading
 * from outPrintlnException, and the loop goes on to the next node.
 */
package kd.bos.monitor.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.OperationContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.util.ClassicTo404;
import kd.bos.monitor.util.HttpClients;
import kd.bos.monitor.util.UriQuery;
import kd.bos.monitor.util.UrlUtils;
import kd.bos.util.resource.Resources;

/**
 * 集群线程堆栈
 */
public class ThreadDumpAllHandler extends InnerHandler {

    /**
     * Header name sent with PROXY_HEADER_VALUE on every node request that handle0 makes.
     */
    public static final String PROXY_HEADER_KEY = "MSPTrOoNxEy";
    private static final Log logger = LogFactory.getLog(ThreadDumpAllHandler.class);
    public static final String PROXY_HEADER_VALUE = "NSaAtRaAsShUaNNY";
    /**
     * Read timeout in seconds for each node request; handle0 multiplies it by 1000 to get
     * milliseconds.
     */
    private static int readtimeout = 60;//超时60s

    public ThreadDumpAllHandler(String context) {
        super(context);
    }

    static {
        // The monitor.proxy.readtimeout system property is read once, when the class loads, and
        // replaces the default. If the property is absent the value stays 60, so each node may
        // take up to 60 s to answer. A non-numeric value makes parseInt throw during class
        // initialisation.
        readtimeout = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));
    }



    @Override
    protected void handle0(HttpExchange httpExchange) throws IOException {


        // When ClassicTo404 returns true, the method returns at once and writes nothing to this
        // exchange.
        if(ClassicTo404.redirectTo404(httpExchange)) {
            return;
        }

        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);

        OperationContextCreator.getOrCreateForBos();

        HashMap<String, String> proxyHeader = new HashMap<>();
        proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);

        // An absent key maps to null, and the flag checks below read null as false.
        Map<String, String> params = UriQuery.toMap(httpExchange.getRequestURI().getQuery());

        String handlerUrl = super.getInnerHandlerUrl();

        String homeUrl = UrlUtils.getHomeUrl(httpExchange, handlerUrl);

        // Each flag is true only for the exact text "true"; any other value, or no value, means
        // false.
        boolean allThread = params.get("allThread") == null ? false : params.get("allThread").equals("true");
        boolean live = params.get("live") == null ? false : params.get("live").equals("true");
        // The name is URL-encoded and given a leading &threadname= so it can be appended straight
        // onto each node URL; with no name nothing is added. Example: "a b" becomes
        // &threadname=a+b.
        String threadNameQuery = params.get("threadname") == null ? "" : "&threadname=" + URLEncoder.encode(params.get("threadname"), StandardCharsets.UTF_8);

        // Links in the title point back to this handler under the home URL, replacing the inner
        // handler URL read above.
        handlerUrl = homeUrl + "threaddumpall";

        List<NodeInfo> serverNodes = new ArrayList<>();
        try {
            serverNodes = ThreadDumpUtil.getSortedNodeInfos();
            // Renders the title and links into sw; they are sent in a single write once the
            // headers are out.
            outPrintTitle(out, serverNodes, params, null, handlerUrl);

            String str = sw.toString();

            byte[] bytes = str.getBytes("UTF-8");

            // Declares UTF-8 to match the encoding used for every chunk written below.
            httpExchange.getResponseHeaders().set("Content-Type","text/html; charset=UTF-8");
            // The title page is built and the headers sent before any node is queried; no length,
            // as each node's dump follows.
            httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, 0);

            httpExchange.getResponseBody().write(bytes);

            if(allThread){
                // Each URL asks that node's monitor for its own dump and passes live and the
                // thread-name filter. Example: with live=true and threadname=x the URL ends
                // proxyurl=/monitor/proxy&live=true&threadname=x.
                List<String> nodeUrls = serverNodes.stream()
                        .map(n -> n.getMonitorUrl(false) + "/monitor0/threaddumpproxy?proxyurl=/monitor/proxy" + (live ? "&live=true" : "&live=false") + threadNameQuery).collect(Collectors.toList());
                for (String nodeUrl : nodeUrls) {
                    StringWriter sw_n = new StringWriter();
                    PrintWriter out_n = new PrintWriter(sw_n);
                    String response = "";
                    try {
                        // Uses a 5 s connect timeout and readtimeout seconds for reading; any
                        // exception, timeouts included, becomes an error heading for this node.
                        response = HttpClients.get(nodeUrl, proxyHeader, 5 * 1000, readtimeout * 1000);
                        out_n.println(response);
                    }
                    catch(Exception e){
                        response = outPrintlnException(nodeUrl);
                        out_n.println(response);
                    }
                    String str_n = sw_n.toString();

                    byte[] bytes_n = str_n.getBytes("UTF-8");

                    httpExchange.getResponseBody().write(bytes_n);
                    // Flushing after each node sends that node's output to the client before the
                    // next request begins.
                    httpExchange.getResponseBody().flush();

                    out_n.close();sw_n.close();
                }

            }
            else{
                // In this branch the URLs carry neither live nor threadname, so those parameters
                // only take effect together with allThread=true.
                List<String> nodeUrls = serverNodes.stream()
                        .map(n -> n.getMonitorUrl(false) + "/monitor0/threaddumpproxy?proxyurl=/monitor/proxy").collect(Collectors.toList());
                for (String nodeUrl : nodeUrls) {
                    StringWriter sw_n = new StringWriter();
                    PrintWriter out_n = new PrintWriter(sw_n);
                    String response = "";
                    try {
                        response = HttpClients.get(nodeUrl, proxyHeader, 5 * 1000, readtimeout * 1000);
                        out_n.println(response);
                    }
                    catch(Exception e){
                        response = outPrintlnException(nodeUrl);
                        out_n.println(response);
                    }
                    String str_n = sw_n.toString();

                    byte[] bytes_n = str_n.getBytes("UTF-8");

                    httpExchange.getResponseBody().write(bytes_n);
                    httpExchange.getResponseBody().flush();

                    out_n.close();sw_n.close();
                }
            }
        } catch (Exception e1) {
            // Errors outside the per-node catch, such as failing to load the node list or to write
            // the body, are only logged. If one occurs before sendResponseHeaders, no headers are
            // sent.
            logger.error("thread dump exception", e1);
        }

        out.close();
        sw.close();

        // Closing the exchange ends the streamed response; it runs whether or not the try block
        // succeeded.
        httpExchange.close();
    }

    /**
     * Builds a centered heading from a localized message and the failing node URL, so the page
     * still shows one block for each node.
     */
    private String outPrintlnException(String nodeUrl){
        String title = Resources.getString("节点堆栈请求异常","ThreadDumpAllHandler_3","bos-monitor", new Object[0]) + ":" + nodeUrl;
        return "<center><h1>" + title + "</h1></center>&nbsp;";
    }

    /**
     * Every link sets allThread=true. proxyurl is null when called from handle0.
     */
    private void outPrintTitle(PrintWriter out, List<NodeInfo> serverNodes, Map<String, String> params,String proxyurl,String uri){
        String title = Resources.getString("集群线程堆栈","ThreadDumpAllHandler_1","bos-monitor", new Object[0]);

        out.println("<title>" + title + "</title>");
        // The heading shows the node count, for example 3 for three nodes, followed by a localized
        // suffix.
        out.println("<center><h1>" + title + "(" + serverNodes.size() + Resources.getString("个节点)","ThreadDumpAllHandler_2","bos-monitor", new Object[0]) + "</h1></center>");
        out.println("<tr>");
        // The links come in pairs that differ only in live=false or live=true: all threads, then
        // two thread-name filters.
        out.println("<td valign=top>"
                + "<a href="
                + ThreadDumpUtil.encodeProxy(uri + "?allThread=true&live=false", proxyurl)
                + ">All thread"
                + "</a></td>"
                + "&nbsp;"
                + "");
        out.println("<td valign=top>"
                + "<a href="
                + ThreadDumpUtil.encodeProxy(uri + "?allThread=true&live=true", proxyurl)
                + ">living thread"
                + "</a></td>"
                + "&nbsp;"
                + "");
        out.println("<td valign=top>"
                + "<a href="
                + ThreadDumpUtil.encodeProxy(uri + "?allThread=true&threadname=http-request-pool&live=false", proxyurl)
                + ">web request thread"
                + "</a></td>"
                + "&nbsp;"
                + "");
        out.println("<td valign=top>"
                + "<a href="
                + ThreadDumpUtil.encodeProxy(uri + "?allThread=true&threadname=http-request-pool&live=true", proxyurl)
                + ">living web request thread"
                + "</a></td>"
                + "&nbsp;"
                + "");
        out.println("<td valign=top>"
                + "<a href="
                + ThreadDumpUtil.encodeProxy(uri + "?allThread=true&threadname=DubboServerHandler&live=false", proxyurl)
                + ">service thread"
                + "</a></td>"
                + "&nbsp;"
                + "");
        out.println("<td valign=top>"
                + "<a href="
                + ThreadDumpUtil.encodeProxy(uri + "?allThread=true&threadname=DubboServerHandler&live=true", proxyurl)
                + ">living service thread"
                + "</a></td>"
                + "&nbsp;"
                + "");
        // Closes the link row and adds spacing before the node dumps that follow.
        out.println("</tr><br><br>");

    }

}
