/*
 * Renders a query form and, below it in a pre block, the output of one Redis command. handle0
 * reads url, cmd and key from the query, runs keys, get or del on a JedisClient for that url, and
 * sends the page through writeHtml. Every echoed or fetched text passes through escape.
 */
package kd.bos.monitor.redis;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.UriQuery;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * Looks into a Redis (url, else redis.serversForCache): keys matching a pattern (at most 200),
 * a key's type, ttl and value (strings and hashes), or deleting a key (cmd keys|get|del).
 */
public class RedisMrgHandler extends AbstractHttpHandler {
    /**
     * Cap on the key names listed for cmd=keys; the full match count is still reported.
     */
    private static final int MAX_KEYS = 200;

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());
        // With no url parameter, the redis.serversForCache system property is used, else the empty
        // string, which leaves the command unrun.
        String url = params.getOrDefault("url", System.getProperty("redis.serversForCache", ""));
        String cmd = params.getOrDefault("cmd", "");
        String key = params.getOrDefault("key", "");
        StringBuilder sb = new StringBuilder("<html><head><title>Redis</title></head><body><h1>Redis</h1>");
        sb.append("<form method=\"get\">url <input name=\"url\" size=\"40\" value=\"").append(escape(url))
                .append("\"/> key/pattern <input name=\"key\" value=\"").append(escape(key))
                .append("\"/> <select name=\"cmd\"><option>keys</option><option>get</option><option>del</option>")
                .append("</select> <input type=\"submit\" value=\"run\"/></form><pre>");
        // A command runs only when cmd, url and key are all non-empty, so a first visit shows just
        // the form.
        if (!cmd.isEmpty() && !url.isEmpty() && !key.isEmpty()) {
            try (JedisClient jedis = RedisFactory.getJedisClient(url)) {
                if ("keys".equals(cmd)) {
                    Set<String> keys = jedis.keys(key);
                    int i = 0;
                    for (String k : keys) {
                        // With 350 matches, names 1 to 200 are written and the 201st becomes the
                        // line ... (350 keys); with exactly 200 matches the loop ends with no such
                        // line.
                        if (i++ >= MAX_KEYS) {
                            sb.append("... (").append(keys.size()).append(" keys)\n");
                            break;
                        }
                        sb.append(escape(k)).append('\n');
                    }
                } else if ("get".equals(cmd)) {
                    String type = jedis.type(key);
                    sb.append("type: ").append(escape(type)).append("\nttl: ").append(jedis.ttl(key)).append('\n');
                    // Only string and hash values are printed; any other type shows its type and
                    // ttl alone.
                    if ("string".equals(type)) {
                        sb.append(escape(jedis.get(key)));
                    } else if ("hash".equals(type)) {
                        jedis.hgetAll(key).forEach((f, v) -> sb.append(escape(f)).append(" = ").append(escape(v)).append('\n'));
                    }
                } else if ("del".equals(cmd)) {
                    sb.append("deleted: ").append(jedis.del(key));
                }
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text null before
                // escaping.
                sb.append("error: ").append(escape(String.valueOf(e.getMessage())));
            }
        }
        sb.append("</pre></body></html>");
        writeHtml(sb.toString(), exchange);
    }

    private static String escape(String s) {
        // & is replaced first so the entities made by the later replacements are not escaped
        // again; null becomes the empty string.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
