/*
 * Turns an HttpExchange's request into values: the raw query into a map through UriQuery, and the
 * UTF-8 body into a fastjson-bound object; redirects go through the monitor's handler.
 */
package kd.bos.eye.util;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.UriQuery;

/**
 * Reads the eye console's requests (query parameters, JSON bodies) and redirects.
 */
public class ExchangeVueUtils {

    /**
     * The body's JSON as clazz; an empty body gives a new clazz.
     */
    @SuppressWarnings("deprecation")
    public static <T> T parsePostJson(HttpExchange exchange, Class<T> clazz)
            throws IOException, IllegalAccessException, InstantiationException {
        String body = readBody(exchange);
        // A whitespace-only body yields a default instance from clazz's no-argument constructor,
        // so clazz must be instantiable.
        if (body.trim().isEmpty()) {
            return clazz.newInstance();
        }
        return JSON.parseObject(body, clazz);
    }

    /**
     * The body's JSON as clazz, or null for an empty body.
     */
    public static <T> T parseJsonFromPost(HttpExchange exchange, Class<T> clazz) throws IOException {
        String body = readBody(exchange);
        // Unlike parsePostJson, a blank body gives null here, so callers must check.
        return body.trim().isEmpty() ? null : JSON.parseObject(body, clazz);
    }

    public static Map<String, String> parseParameters(HttpExchange exchange) {
        // getRawQuery keeps the percent escapes and is null when the URI has no query.
        return UriQuery.toMap(exchange.getRequestURI().getRawQuery());
    }

    public static void redirect(HttpExchange exchange, String url) throws IOException {
        AbstractHttpHandler.sendRedirect(exchange, url);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads to end of stream in 4 KB chunks and holds the whole body in memory, so the body is
        // consumed once per exchange.
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        // Decoded as UTF-8 whatever charset the request declares.
        return bos.toString(StandardCharsets.UTF_8.name());
    }
}
