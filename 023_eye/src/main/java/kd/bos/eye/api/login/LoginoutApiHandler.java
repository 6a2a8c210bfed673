/*
 * Logs a user out by removing session entries from SessionStore: the one keyed by the token
 * AbstractHttpHandler's getToken extracts and, when the KD_MONITOR_SESSION cookie is present, the
 * one keyed by its value. The reply is a fixed code 0 success response.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 退出登录 Handler.
 *
 */
public class LoginoutApiHandler extends AbstractHttpHandler {

  public static final LoginoutApiHandler instance = new LoginoutApiHandler();
  /**
   * Cookie name whose value is a second session key to remove.
   */
  public static final String SESSIONKEY = "KD_MONITOR_SESSION";

  @Override
  public void handle0(HttpExchange exchange) throws IOException {
    ApiResponse response = new ApiResponse();
    response.setCode(0);
    response.setMsg("success");
    response.setData(null);
    SessionStore.get().remove(getToken(exchange));
    String sessionId = getSessionId(exchange);
    if (!StringUtils.isEmpty(sessionId)) {
      SessionStore.get().remove(sessionId);
    }
    String json = JSONUtils.toString(response);
    writeJson(json, exchange);
  }

  /**
   * Strips every space from each cookie and keeps the last one starting with KD_MONITOR_SESSION=,
   * e.g. "a=1; KD_MONITOR_SESSION=abc" gives "abc"; returns null without a Cookie header or a
   * matching cookie.
   */
  private static String getSessionId(HttpExchange exchange) {
    Headers requestHeaders = exchange.getRequestHeaders();
    String cookies = requestHeaders.getFirst("Cookie");
    if (StringUtils.isEmpty(cookies)) {
      return null;
    }
    String sessionId = null;
    String[] cookieArray = cookies.split(";");
    for (String cookie : cookieArray) {
      cookie = cookie.replaceAll(" ", "");
      if (cookie.startsWith(SESSIONKEY + "=")) {
        sessionId = cookie.replace(SESSIONKEY + "=", "").replace(";", "");
      }
    }
    return sessionId;
  }
}
