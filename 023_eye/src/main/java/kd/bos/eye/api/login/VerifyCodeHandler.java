/*
 * Issues and checks login captchas. handle creates a fresh UUID loginId per request and, when
 * enabled, renders a MonitorVerifyCode image as a JPEG data URL while caching its text under a
 * prefixed loginId key with an expiry argument of 1800. The reply carries the enable flag, the
 * loginId and, if enabled, the image. checkVerifyCode, called by LoginApiHandler, looks up and
 * deletes the cached text before comparing it case-insensitively, so each loginId's code can be
 * checked once.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.codec.binary.Base64;

public class VerifyCodeHandler implements HttpHandler {

    /**
     * Prefix joined directly to the loginId to form each cache key.
     */
    private static final String MONITOR_VERIFY_CODE_CACHE_KEY = "monitor_login_verifyCode";

    private static final DistributeSessionlessCache cache = SessionStore.get().getCache();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse();
        String verifyCodeEnableValue = System.getProperty("monitor.verifyCode.enable", "true");
        boolean verifyCodeEnable = Boolean.parseBoolean(verifyCodeEnableValue);
        Map<String, Object> verifyCodeInfo = new HashMap<>();
        // The loginId is returned even when the captcha is disabled, so the client always has one
        // to send back at login.
        String loginId = UUID.randomUUID().toString();
        if (verifyCodeEnable) {
            verifyCodeInfo.put("enable", true);
            MonitorVerifyCode verifyCode = new MonitorVerifyCode();
            BufferedImage image = verifyCode.getImage();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "JPEG", out);
            String content = Base64.encodeBase64String(out.toByteArray());
            cache.put(MONITOR_VERIFY_CODE_CACHE_KEY + loginId, verifyCode.getText(), 30 * 60);
            verifyCodeInfo.put("code", "data:image/jpeg;base64," + content);
        } else {
            verifyCodeInfo.put("enable", false);
        }
        verifyCodeInfo.put("loginId", loginId);
        response.setCode(0);
        response.setData(verifyCodeInfo);
        writeResponseJson(exchange, JSONUtils.toString(response));
    }

    /**
     * Empty input or a missing or expired entry gives false without touching the cache; otherwise
     * the entry is removed before comparing, so a wrong guess also consumes it, e.g. cached "aB3d"
     * with code "AB3D" gives true once and false afterwards.
     */
    public static boolean checkVerifyCode(String code, String loginId) {
        if (StringUtils.isEmpty(code) || StringUtils.isEmpty(loginId)) {
            return false;
        }
        String key = MONITOR_VERIFY_CODE_CACHE_KEY + loginId;
        String verifyCode = cache.get(key);
        if (StringUtils.isEmpty(verifyCode)) {
            return false;
        }
        cache.remove(key);
        return verifyCode.equalsIgnoreCase(code);
    }

    /**
     * Replies with status 200 and application/json, unlike the 202 text/json replies of the other
     * login handlers.
     */
    private void writeResponseJson(HttpExchange exchange, CharSequence result) throws IOException {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        out.print(result.toString());
        String text = sw.toString();
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        out.close();
        sw.close();
        exchange.close();
    }
}
