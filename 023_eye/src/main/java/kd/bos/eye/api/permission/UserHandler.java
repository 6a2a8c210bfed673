/*
 * Lists users and role names on GET; any other method reads the action from the parameters and a
 * UserRequest from the JSON body. Unlike the role handler, code 0 and success are set only after
 * the work succeeds, and the duplicate case writes its own reply and returns early. An exception
 * anywhere gives code -1 with its message.
 */
package kd.bos.eye.api.permission;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.permission.dao.UserDao;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.api.permission.entity.UserRequest;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

/**
 * The eye's users: GET lists them (and the role names); POST with action add, edit or delete
 * changes one (a user name taken, or the administrator's, is refused).
 */
public class UserHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        UserDao dao = new UserDao();
        try {
            if ("GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                Map<String, Object> data = new HashMap<>(2);
                data.put("users", dao.getUserList());
                data.put("roles", dao.getRoleList());
                response.setData(data);
            } else {
                Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
                // The body is parsed before the action is looked at, so even a delete needs a body
                // that parses as a UserRequest.
                UserRequest user = ExchangeVueUtils.parsePostJson(exchange, UserRequest.class);
                String action = params.get("action");
                if ("delete".equals(action)) {
                    // Delete builds a fresh User carrying only the id, so other fields sent in the
                    // body are ignored.
                    User u = new User();
                    u.setId(user.getId());
                    dao.deleteUser(u);
                } else if ("edit".equals(action)) {
                    dao.editUser(user);
                } else {
                    // Any action other than delete or edit, or none at all, adds a user; the
                    // duplicate check is given a User with only the name set.
                    User u = new User();
                    u.setUserName(user.getUserName());
                    if (dao.isDuplicateUser(u)) {
                        response.setCode(1);
                        response.setMsg("user exists: " + user.getUserName());
                        // This reply with code 1 and the return skip addUser and the success lines
                        // below; without the return, the refusal would be overwritten with code 0.
                        writeJson(JSONUtils.toString(response), exchange);
                        return;
                    }
                    dao.addUser(user);
                }
            }
            // Reached only when no step threw; an exception jumps to the catch, which sets code -1
            // instead.
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
