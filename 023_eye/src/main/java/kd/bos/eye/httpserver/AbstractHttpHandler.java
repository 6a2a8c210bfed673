package kd.bos.eye.httpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

/**
 * An eye API: answered by handle0 when the request carries a logged-in token (header or cookie
 * Auth_Token) or comes from another monitor node (proxy header); otherwise code 401 in JSON.
 */
public abstract class AbstractHttpHandler implements HttpHandler {
    public static final String AUTH_TOKEN = "Auth_Token";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (checkLogin(exchange)) {
            handle0(exchange);
        }
    }

    /**
     * Whether the request is logged in; if not, answers code 401.
     */
    public static boolean checkLogin(HttpExchange exchange) throws IOException {
        boolean proxied = EyeProxyHandler.PROXY_HEADER_VALUE
                .equals(exchange.getRequestHeaders().getFirst(EyeProxyHandler.PROXY_HEADER_KEY));
        if (proxied || SessionStore.get().get(tokenOf(exchange)) != null) {
            return true;
        }
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(401);
        response.setMsg("not logged in");
        write(JSONUtils.toString(response), "application/json; charset=UTF-8", exchange);
        return false;
    }

    protected abstract void handle0(HttpExchange exchange) throws IOException;

    /**
     * The login token: header Auth_Token, else the cookie of that name.
     */
    protected String getToken(HttpExchange exchange) {
        return tokenOf(exchange);
    }

    private static String tokenOf(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst(AUTH_TOKEN);
        if (token != null && !token.isEmpty()) {
            return token;
        }
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String item : cookies.split(";")) {
                int eq = item.indexOf('=');
                if (eq > 0 && AUTH_TOKEN.equals(item.substring(0, eq).trim())) {
                    return item.substring(eq + 1).trim();
                }
            }
        }
        return null;
    }

    /**
     * The query's parameters; with clean their values with the HTML-special characters escaped
     * (the body stays unread, for the handler).
     */
    protected Map<String, String> getParams(HttpExchange exchange, boolean clean) {
        Map<String, String> params = new HashMap<>(ExchangeVueUtils.parseParameters(exchange));
        if (clean) {
            params.replaceAll((k, v) -> cleanXSSResponse(v));
        }
        return params;
    }

    /**
     * The text with its HTML-special characters escaped (null stays null).
     */
    protected String cleanXSSResponse(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Answers this node's settings whose names start with one of the prefixes, by name.
     */
    protected void writeSettings(HttpExchange exchange, String... prefixes) throws IOException {
        Map<String, String> data = new TreeMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            for (String prefix : prefixes) {
                if (name.startsWith(prefix)) {
                    data.put(name, System.getProperty(name));
                }
            }
        }
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setData(data);
        writeJson(JSONUtils.toString(response), exchange);
    }

    protected void writeJson(String json, HttpExchange exchange) throws IOException {
        write(json, "application/json; charset=UTF-8", exchange);
    }

    protected void writeHtml(String html, HttpExchange exchange) throws IOException {
        write(html, "text/html; charset=UTF-8", exchange);
    }

    private static void write(String str, String type, HttpExchange exchange) throws IOException {
        byte[] bytes = (str == null ? "" : str).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
