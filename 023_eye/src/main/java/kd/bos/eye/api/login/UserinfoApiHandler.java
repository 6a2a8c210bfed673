/*
 * Returns the user name and permission list for the session bound to the request token. The
 * permission source is chosen in order: with monitor.dev.model set to debug, every permission from
 * RoleDao; for a first login or expired password, a fixed list limited to configuration and
 * user-list entries; otherwise the stored role's permissions, or the user's own when no role is
 * stored.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.permission.dao.RoleDao;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * 获取登录用户信息 Handler.
 *
 */
public class UserinfoApiHandler extends AbstractHttpHandler {

  public static final UserinfoApiHandler instance = new UserinfoApiHandler();

  @Override
  public void handle0(HttpExchange exchange) throws IOException {
    String token = getToken(exchange);
    // Session entries used here are user, role, isFirstLogin and isExpired, all compared as
    // strings.
    Map<String, String> userInfo = SessionStore.get().get(token);
    String model = System.getProperty("monitor.dev.model");
    ApiResponse response = new ApiResponse();
    Map data = new HashMap();
    data.put("username", userInfo.get("user"));
    if ("debug".equals(model)) {
      data.put("userPermission", new RoleDao().getAllPermission());
    } else {
      if ("true".equals(userInfo.get("isFirstLogin")) || "true".equals(userInfo.get("isExpired"))) {
        // Stored as a JSON text literal rather than a list, so it is serialized as a single string
        // value.
        data.put("userPermission", "[\"config\",\"config-dbConfig\",\"config-dbConfig-add\",\"config-dbConfig-edit\",\"config-userList\",\"config-userList-edit\"]");
      } else {
        // A session without a role falls back to permissions granted to the user directly.
        if (userInfo.get("role") == null) {
          data.put("userPermission", EyeAuther.getUserPermission(userInfo.get("user")));
        } else {
          data.put("userPermission", EyeAuther.getRolePermission(userInfo.get("role")));
        }
      }
    }

    response.setCode(0);
    response.setMsg("success");
    response.setData(data);
    String json = JSONUtils.toString(response);
    writeJson(json, exchange);
  }
}
