/*
 * Handles a login POST whose JSON body carries username, password and loginId, HTML-escaping both
 * credentials before use. Checks run in a fixed order: empty user name, empty password, the
 * captcha (unless monitor.verifyCode.enable is set to something other than true), credentials and
 * lock state through EyeAuther, then password expiry. Success issues a token and returns it with
 * cluster and port details under code 0. Failures use code 1 with a localized message, and captcha
 * or credential failures also carry the failed-attempt count read from the shared session cache.
 * An exception anywhere yields code -1, and every path ends in writeJson.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 登录 Handler.
 *
 */
public class LoginApiHandler implements HttpHandler {

  /**
   * Shared singleton; the handler keeps no per-request fields, so one instance serves every
   * exchange.
   */
  public static final LoginApiHandler instance = new LoginApiHandler();

  /**
   * Ampersand is replaced first so the entities added by later replacements are not escaped again,
   * e.g. "<a" becomes "&lt;a" rather than "&amp;lt;a"; null passes through unchanged, so the
   * emptiness checks in handle still see it.
   */
  private String xssClean(String value) {
    if (value != null) {
      value = value.replaceAll("&", "&amp;");
      value = value.replaceAll("<", "&lt;");
      value = value.replaceAll(">", "&gt;");
      value = value.replaceAll("\"", "&quot;");
      value = value.replaceAll("'", "&ocirc;");
    }
    return value;
  }

  /**
   * Same distributed cache SessionStore exposes; getErrorTimes reads per-user failure counters
   * from it.
   */
  private static final DistributeSessionlessCache cache = SessionStore.get().getCache();

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    // Boolean.parseBoolean treats any value other than a case-insensitive "true" as false, so only
    // an explicit non-true setting turns the captcha off.
    String verifyCodeEnableValue = System.getProperty("monitor.verifyCode.enable","true");
    // Names an account exempt from the expiry check below; when the property is unset this is
    // null, user.equals(null) is false, and no account is exempt.
    String monitorUser = System.getProperty("monitor.user");
    boolean verifyCodeEnable = Boolean.parseBoolean(verifyCodeEnableValue);
    ApiResponse response = new ApiResponse();
    try {
      UserRequeset request = ExchangeVueUtils.parsePostJson(exchange,
          UserRequeset.class);
      String user = request.getUsername();
      user = xssClean(user);
      String password = request.getPassword();
      password = xssClean(password);
      if (StringUtils.isEmpty(user)) {
        response.setCode(1);
        response.setData(null);
        response.setMsg(BosRes.get("bos-eye", "LoginHandler_0", "用户名为空"));
      } else if (StringUtils.isEmpty(password)) {
        response.setCode(1);
        response.setData(null);
        response.setMsg(BosRes.get("bos-eye", "LoginHandler_1", "密码为空"));
      } else if (verifyCodeEnable && !VerifyCodeHandler.checkVerifyCode(getVerifyCode(exchange), request.getLoginId())) {
        response.setCode(1);
        response.setData(getErrorTimes(user));
        response.setMsg(BosRes.get("bos-eye", "LoginHandler_4", "验证码错误"));
      } else {
        // Decryption is keyed by user name, the same name PublicKeyHandler uses to look up the
        // public key it serves.
        String decryptPassword =  MonitorLoginUtils.getDecryptPassword(user,password);
        // Correct credentials alone are not enough; a locked account falls through to the failure
        // branch.
        if (EyeAuther.checkUser(user, decryptPassword) && !EyeAuther.isLocked(user)) {
          Map data = new HashMap();
          //校验用户密码是否过期
          if (!user.equals(monitorUser) && EyeAuther.isExpirePassword(user)){
            response.setMsg(BosRes.get("bos-eye", "LoginHandler_6", "用户密码已过期"));
            response.setCode(1);
          } else {
            // The decrypted password, not the escaped client value, is handed to EyeAuther for the
            // token.
            String token = writeSession(user, decryptPassword);

            // Integer.getInteger reads a system property and gives null when it is absent or not a
            // number, which is then sent as-is.
            Integer webPort = Integer.getInteger("EYE_HTTP_PORT");

            data.put("clusterName", Instance.getClusterName());
            data.put("webPort", webPort);
            data.put("auth_token", token);
            // Both values fall back to lowercase defaults when their properties are unset.
            data.put("circuitbreaker", System.getProperty("circuitbreaker.type", "armor").toLowerCase());
            data.put("traceType", System.getProperty("gov.trace.reporter.type", "sword").toLowerCase());
            response.setMsg("success");
            response.setCode(0);
            response.setData(data);
          }
        } else {
          response.setMsg(BosRes.get("bos-eye", "LoginHandler_3", "用户不存在或者密码错误"));
          response.setCode(1);
          // The counter is read after checkUser, so it reflects whatever that call recorded for
          // this attempt.
          int errorTimes = getErrorTimes(user);
          response.setData(errorTimes);
          boolean forbidden = EyeAuther.isForbidden(user);
          if (forbidden){
            response.setMsg(BosRes.get("bos-eye", "LoginHandler_5", "用户：{0}登录错误次数达到{1}次，账户被锁定，请30分钟后再试",user,errorTimes));
          }
          // When forbidden, changeTips sets the same lock message again, so the lock message is
          // the result either way.
          changeTips(forbidden,response,user,errorTimes);
        }
      }
    } catch (Exception e) {
      // Code -1 separates unexpected exceptions from validation failures (1) and success (0).
      response.setCode(-1);
      response.setMsg("login exception, message: " + e.getMessage());
    }

    String json = JSONUtils.toString(response);
    writeJson(json, exchange);
  }

  /**
   * No cached counter means 0; a non-numeric value makes parseInt throw, which handle turns into
   * code -1.
   */
  private int getErrorTimes(String userName){
    String key = "monitor-forbidden-account-" + userName;
    String oldNum = cache.get(key);
    if (StringUtils.isEmpty(oldNum)){
      return 0;
    }
    return Integer.parseInt(oldNum);
  }

  private void changeTips(boolean forbidden,ApiResponse response,String user,int errorTimes) {
      if (forbidden) {
          response.setMsg(BosRes.get("bos-eye", "LoginHandler_5", "用户：{0}登录错误次数达到{1}次，账户被锁定，请30分钟后再试",user,errorTimes));
      }
  }

  private String writeSession(String user, String password) {
    return EyeAuther.newToken(user, password);
  }

  /**
   * Replies with status 202 and the exact byte length, then closes the exchange to finish the
   * response; protected so subclasses may replace it.
   */
  protected void writeJson(String json, HttpExchange exchange) throws IOException {
    byte[] bytes = json.getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
    exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  //从cookie中读取验证码
  private String getVerifyCode(HttpExchange exchange) {
    // Returns the text after the first '=' of the first cookie containing verifyCode, e.g. "a=1;
    // verifyCode=x7K" gives "x7K"; with no Cookie header or no match it returns "ERROR".
    Headers requestHeaders = exchange.getRequestHeaders();
    String cookies = requestHeaders.getFirst("Cookie");
    if (StringUtils.isNotEmpty(cookies)) {
      String[] cookieParts = cookies.split(";");
      for (String item : cookieParts) {
        if (item.contains("verifyCode")) {
          String[] split = item.split("=");
          return split[1];
        }
      }
    }
    return "ERROR";
  }
}
