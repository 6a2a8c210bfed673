/*
 * Serves the Base64 public key MonitorLoginUtils associates with the userName request parameter,
 * wrapped as data.publicKey in a code 0 response. LoginApiHandler later decrypts the submitted
 * password through MonitorLoginUtils keyed by the same user name. It implements HttpHandler
 * directly rather than extending AbstractHttpHandler, so it carries its own writeJson.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.util.JSONUtils;

/**
 *
 * 返回用户加密密码的publicKey
 *
 */
public class PublicKeyHandler implements HttpHandler {

  public static final PublicKeyHandler instance = new PublicKeyHandler();

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
    ApiResponse<Object> response = new ApiResponse<>();
    Map<String, String> data = new HashMap<>(1);
    // A missing parameter gives null, which is passed straight to the key lookup.
    String userName = params.get("userName");
    data.put("publicKey", MonitorLoginUtils.getBase64PublicKeyByUserName(userName));
    response.setCode(0);
    response.setMsg("success");
    response.setData(data);
    String responseString = JSONUtils.toString(response);
    writeJson(responseString, exchange);
  }

  /**
   * Replies with status 202 and text/json, matching LoginApiHandler's reply format.
   */
  private void writeJson(String json, HttpExchange exchange) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
    exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

}
