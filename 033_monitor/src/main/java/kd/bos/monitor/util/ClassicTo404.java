package kd.bos.monitor.util;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * The classic monitor pages answer 404 when monitor.classic.enable is false.
 */
public class ClassicTo404 {

    /**
     * True when the page is turned off; the 404 has then been sent.
     */
    public static boolean redirectTo404(HttpExchange exchange) throws IOException {
        if (Boolean.parseBoolean(System.getProperty("monitor.classic.enable", "true"))) {
            return false;
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return true;
    }
}
