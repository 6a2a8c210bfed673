/*
 * Parses the raw, still-encoded query string of the exchange's request URI into a map through
 * UriQuery.toMap.
 */
package kd.bos.monitor.util;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

/**
 * Reads a monitor request's query parameters.
 */
public class ExchangeUtils {

    public static Map<String, String> parseParameters(HttpExchange exchange) {
        return UriQuery.toMap(exchange.getRequestURI().getRawQuery());
    }
}
