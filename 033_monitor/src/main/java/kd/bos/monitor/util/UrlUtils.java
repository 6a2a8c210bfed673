package kd.bos.monitor.util;

import com.sun.net.httpserver.HttpExchange;

/**
 * Works out the home URL of a request: the path up to the handler it names, ending with '/'.
 */
public class UrlUtils {

    /**
     * With a handler URL ("/monitor/threaddumpall") the home is the request path before it plus
     * the handler's folder ("/ierp/monitor/"); with a path segment ("tc") the path up to and
     * including that segment ("/monitor/tc/"); otherwise the folder of the request path.
     */
    public static String getHomeUrl(HttpExchange exchange, String handlerUrl) {
        String path = exchange.getRequestURI().getPath();
        if (handlerUrl != null && !handlerUrl.isEmpty()) {
            if (handlerUrl.startsWith("/")) {
                int pos = path.lastIndexOf(handlerUrl);
                if (pos >= 0) {
                    return path.substring(0, pos) + handlerUrl.substring(0, handlerUrl.lastIndexOf('/') + 1);
                }
            } else {
                String segment = "/" + handlerUrl;
                int pos = path.indexOf(segment + "/");
                if (pos < 0 && path.endsWith(segment)) {
                    pos = path.length() - segment.length();
                }
                if (pos >= 0) {
                    return path.substring(0, pos + segment.length()) + "/";
                }
            }
        }
        return path.substring(0, path.lastIndexOf('/') + 1);
    }
}
