/*
 * Supplies the node list and thread dumps behind the thread handlers. getSortedNodeInfos reads
 * each registered node's JSON from ZooKeeper. threads filters the JVM's thread dump, and both
 * dumpHtml (escaped pre blocks) and dumpList (maps for JSON) format it through stackText.
 * encodeProxy and escape prepare links and text for HTML.
 */
package kd.bos.monitor.thread;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.service.MonitorServerService;
import kd.bos.util.JSONUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

/**
 * The cluster's monitor nodes (as registered in ZooKeeper) and this node's thread dumps.
 */
public class ThreadDumpUtil {

    /**
     * The nodes under MonitorServerService.getRootPath(), by app name, address and monitor port.
     */
    public static List<NodeInfo> getSortedNodeInfos() throws Exception {
        // The ZooKeeper client is chosen by the configUrl system property.
        CuratorFramework client = ZKFactory.getZKClient(System.getProperty("configUrl"));
        String path = MonitorServerService.getRootPath();
        List<NodeInfo> nodes = new ArrayList<>();
        // With no root node there are no registered monitors yet, so an empty list is returned
        // rather than an error.
        if (client.checkExists().forPath(path) == null) {
            return nodes;
        }
        for (String child : client.getChildren().forPath(path)) {
            byte[] data = client.getData().forPath(path + "/" + child);
            // Children without data are skipped rather than parsed.
            if (data != null && data.length > 0) {
                nodes.add(JSONUtils.cast(new String(data, StandardCharsets.UTF_8), NodeInfo.class, true));
            }
        }
        // String.valueOf turns null fields into "null" so the comparator never meets null. The
        // port is compared as text, so "10000" sorts before "9000".
        nodes.sort(Comparator.comparing((NodeInfo n) -> String.valueOf(n.getAppName()))
                .thenComparing(n -> String.valueOf(n.getIp())).thenComparing(n -> String.valueOf(n.getMonitorPort())));
        return nodes;
    }

    /**
     * The url as a link through the proxy proxyurl, or as it is without one.
     */
    public static String encodeProxy(String url, String proxyurl) {
        if (proxyurl == null || proxyurl.isEmpty()) {
            return url;
        }
        // For example, url "/monitor/threaddump?live=true" with proxy "/p" gives
        // "/p?url=%2Fmonitor%2Fthreaddump%3Flive%3Dtrue".
        return proxyurl + "?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    /**
     * This node's threads; live: only runnable ones; threadname: only those whose name holds it.
     */
    static List<ThreadInfo> threads(boolean live, String threadname) {
        List<ThreadInfo> list = new ArrayList<>();
        // Locked monitors and synchronizers are requested, but only the stack, lock name and lock
        // owner are used below.
        for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            if (live && t.getThreadState() != Thread.State.RUNNABLE) {
                continue;
            }
            // The name match is a case-sensitive substring test. A null or empty threadname
            // filters nothing.
            if (threadname != null && !threadname.isEmpty() && !t.getThreadName().contains(threadname)) {
                continue;
            }
            list.add(t);
        }
        // Sorting by name keeps the order steady between dumps. List.sort is stable, so threads
        // with equal names keep their dump order.
        list.sort(Comparator.comparing(ThreadInfo::getThreadName));
        return list;
    }

    static String dumpHtml(boolean live, String threadname) {
        StringBuilder sb = new StringBuilder();
        List<ThreadInfo> list = threads(live, threadname);
        sb.append("<p>").append(list.size()).append(" threads</p>");
        for (ThreadInfo t : list) {
            sb.append("<pre>").append(escape(stackText(t))).append("</pre>");
        }
        return sb.toString();
    }

    static List<Map<String, Object>> dumpList(boolean live, String threadname) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (ThreadInfo t : threads(live, threadname)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", t.getThreadId());
            m.put("name", t.getThreadName());
            m.put("state", t.getThreadState().name());
            m.put("stack", stackText(t));
            result.add(m);
        }
        return result;
    }

    private static String stackText(ThreadInfo t) {
        StringBuilder sb = new StringBuilder();
        // Builds a header line such as "main" id=1 WAITING on <lock> owned by "other", followed by
        // one tab-indented "at" line per frame.
        sb.append('"').append(t.getThreadName()).append("\" id=").append(t.getThreadId()).append(' ')
                .append(t.getThreadState());
        if (t.getLockName() != null) {
            sb.append(" on ").append(t.getLockName());
        }
        if (t.getLockOwnerName() != null) {
            sb.append(" owned by \"").append(t.getLockOwnerName()).append('"');
        }
        sb.append('\n');
        for (StackTraceElement e : t.getStackTrace()) {
            sb.append("\tat ").append(e).append('\n');
        }
        return sb.toString();
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        // '&' must be replaced first; otherwise the '&' of "&lt;" would be escaped again into
        // "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
