/*
 * Parses a query string into a map by splitting on '&', then at the first '='. Both parts are
 * decoded as UTF-8. A repeated name keeps its last value, and a name without '=' maps to "".
 */
package kd.bos.monitor.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a URL query string (a=1&b=2) into a map of decoded names and values.
 */
public class UriQuery {

    public static Map<String, String> toMap(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        // For example, "a=1&&b&c=x%3Dy" gives a="1", b="" and c="x=y"; the empty pair is skipped.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // URLDecoder also turns '+' into a space.
            map.put(decode(name), decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
