/*
 * Keeps the monitor's login sessions in one static map from token to last-use time, which handle
 * fills, isLogin reads and refreshes, and logout empties, so sessions exist only in this JVM's
 * memory. handle runs its checks in a fixed order: empty fields first, then the verify code, then
 * the credentials. Only when all of them pass does it create a session and set its cookie.
 */
package kd.bos.monitor.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.encrypt.Encrypters;
import kd.bos.monitor.thread.ThreadDumpAllHandler;
import kd.bos.monitor.util.Encrypt;
import kd.bos.monitor.util.UriQuery;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * Logs a user in to the monitor: the form's user and password (sent hex-encoded by the login
 * page, see Encrypt) must be monitor.user and monitor.password (which may be encrypted), and with
 * monitor.verifyCode.enable (default true) the verify code must match. A login gets a session
 * cookie, kept on this node for 30 minutes after its last use. Answers JSON: code 0, or 1 and msg.
 */
public class LoginHandler implements HttpHandler {
    public static final LoginHandler instance = new LoginHandler();

    static final String SESSION_COOKIE = "MONITORSESSIONID";
    private static final long SESSION_TIMEOUT_MS = 30L * 60 * 1000;
    /**
     * Token to the millisecond time of its last use, shared by every exchange that logs in, checks
     * or logs out.
     */
    private static final Map<String, Long> sessions = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());
        // Body parameters are added after the query ones, so a name sent in both takes the body's
        // value.
        params.putAll(UriQuery.toMap(readBody(exchange.getRequestBody())));
        String user = params.get("user");
        String password = params.get("password");
        Map<String, Object> result = new HashMap<>();
        String monitorUser = System.getProperty("monitor.user");
        String monitorPassword = Encrypters.decode(System.getProperty("monitor.password"));
        boolean verifyCodeEnable = Boolean.parseBoolean(System.getProperty("monitor.verifyCode.enable", "true"));
        if (StringUtils.isEmpty(user) || StringUtils.isEmpty(password)) {
            result.put("code", 1);
            result.put("msg", "user or password is empty");
        } else if (verifyCodeEnable && !VerifyCodeHandler.checkVerifyCode(getCookie(exchange, VerifyCodeHandler.VERIFY_COOKIE),
                params.get("verifyCode"))) {
            // Reached when the cookie's code is missing, expired or different; checkVerifyCode has
            // already spent the code, so the page needs a fresh image before retrying.
            result.put("code", 1);
            result.put("msg", "wrong verify code");
        } else if (monitorUser == null || monitorPassword == null || !monitorUser.equals(user)
                || !monitorPassword.equals(decrypt(password))) {
            // Also reached when monitor.user or monitor.password is unset, or when the sent
            // password cannot be decrypted, because decrypt then gives null.
            result.put("code", 1);
            result.put("msg", "user does not exist or wrong password");
        } else {
            // A random UUID with its four dashes dropped, leaving 32 hex characters.
            String token = UUID.randomUUID().toString().replace("-", "");
            sessions.put(token, System.currentTimeMillis());
            // HttpOnly hides the token from page scripts; Path=/ sends it with every monitor path.
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
            result.put("code", 0);
            result.put("msg", "success");
        }
        // Every outcome is answered with HTTP 200; only the JSON code tells success from failure.
        byte[] bytes = JSONUtils.toString(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // The length is the UTF-8 byte count, which can exceed the character count.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Turns any runtime failure of Encrypt.decrypt into null, so a malformed password gets the
     * same answer as a wrong one instead of an error.
     */
    private static String decrypt(String password) {
        try {
            return Encrypt.decrypt(password);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A request from a logged-in session (touched), or from another monitor node (proxy header).
     */
    public static boolean isLogin(HttpExchange exchange) {
        // A request carrying the proxy header passes without any cookie or session lookup.
        if (ThreadDumpAllHandler.PROXY_HEADER_VALUE.equals(
                exchange.getRequestHeaders().getFirst(ThreadDumpAllHandler.PROXY_HEADER_KEY))) {
            return true;
        }
        String token = getCookie(exchange, SESSION_COOKIE);
        if (token == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        Long last = sessions.get(token);
        // Sliding window: a login at minute 0 that is used at minute 29 stays valid until minute
        // 59, but a gap of 31 minutes drops it.
        if (last == null || now - last > SESSION_TIMEOUT_MS) {
            sessions.remove(token);
            return false;
        }
        // Touching the session here is what keeps an active user logged in.
        sessions.put(token, now);
        return true;
    }

    static void logout(HttpExchange exchange) {
        String token = getCookie(exchange, SESSION_COOKIE);
        if (token != null) {
            sessions.remove(token);
        }
    }

    /**
     * Returns the first matching cookie across all Cookie headers; for example, "a=1;
     * MONITORSESSIONID=abc" gives "abc" for MONITORSESSIONID. An item without '=', or starting
     * with it, is skipped.
     */
    static String getCookie(HttpExchange exchange, String name) {
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
            for (String item : cookies.split(";")) {
                int eq = item.indexOf('=');
                if (eq > 0 && item.substring(0, eq).trim().equals(name)) {
                    return item.substring(eq + 1).trim();
                }
            }
        }
        return null;
    }

    private static String readBody(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reading stops once 64 KiB has been gathered, but the last read can add up to 4096 more
        // bytes.
        while ((n = in.read(buf)) != -1 && bos.size() < 65536) {
            bos.write(buf, 0, n);
        }
        return bos.toString("UTF-8");
    }
}
