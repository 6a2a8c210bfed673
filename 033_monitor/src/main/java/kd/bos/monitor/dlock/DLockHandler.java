package kd.bos.monitor.dlock;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.util.UriQuery;

/**
 * The distributed locks now held (DLock.getAllLockInfo): key, description, owner, instance,
 * create time, waiting; forceUnlock=key frees one first.
 */
public class DLockHandler extends InnerHandler {

    public DLockHandler(String context) {
        super(context);
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());
        String unlock = params.get("forceUnlock");
        if (unlock != null && !unlock.isEmpty()) {
            DLock.forceUnlock(unlock);
        }
        String uri = exchange.getRequestURI().getPath();
        StringBuilder sb = new StringBuilder("<html><head><title>DLock</title></head><body><center><h1>DLock</h1></center>");
        sb.append("<table border=\"1\" cellpadding=\"4\"><tr><th>key</th><th>desc</th><th>owner</th><th>instance</th>")
                .append("<th>create time</th><th>waiting</th><th></th></tr>");
        for (DLockInfo info : DLock.getAllLockInfo().values()) {
            sb.append("<tr><td>").append(escape(info.getKey())).append("</td><td>").append(escape(info.getDesc()))
                    .append("</td><td>").append(escape(info.getOwner())).append("</td><td>")
                    .append(escape(info.getInstance())).append("</td><td>").append(info.getCreateTime())
                    .append("</td><td>").append(info.getWaitingLocks()).append("</td><td><a href=\"")
                    .append(escape(uri + "?forceUnlock=" + URLEncoder.encode(info.getKey(), StandardCharsets.UTF_8)))
                    .append("\">force unlock</a></td></tr>");
        }
        sb.append("</table></body></html>");
        writeHtml(sb.toString(), exchange);
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
