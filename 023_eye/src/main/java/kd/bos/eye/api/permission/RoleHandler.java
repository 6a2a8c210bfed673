/*
 * Handles one request per call. It sets code 0 and success first; a GET then fills data from
 * RoleDao, while any other method reads the action query parameter and a Role from the JSON body
 * and dispatches on the action. Any exception replaces the code with -1 and its message, and the
 * single writeJson at the end sends whichever outcome was set.
 */
package kd.bos.eye.api.permission;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.permission.dao.RoleDao;
import kd.bos.eye.api.permission.entity.Role;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

/**
 * The eye's roles: GET lists them (and all permissions); POST with action add, edit or delete
 * changes one (a role name taken, or a role still given to users, is refused).
 */
public class RoleHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        RoleDao dao = new RoleDao();
        try {
            // Set before the work, so each failure branch only has to overwrite code and msg.
            response.setCode(0);
            response.setMsg("success");
            if ("GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                Map<String, Object> data = new HashMap<>(2);
                data.put("roles", dao.getRoleList());
                data.put("permissions", dao.getPermissionConfigJSON());
                response.setData(data);
            } else {
                // The action comes from the URL parameters and the role from the body; both are
                // read before branching, so the body is parsed even for delete.
                String action = ExchangeVueUtils.parseParameters(exchange).get("action");
                Role role = ExchangeVueUtils.parsePostJson(exchange, Role.class);
                if ("delete".equals(action)) {
                    // A false result from deleteRole is reported as code 1 rather than as an
                    // exception with -1.
                    if (!dao.deleteRole(role)) {
                        response.setCode(1);
                        response.setMsg("role is given to users");
                    }
                } else if ("edit".equals(action)) {
                    dao.editRole(role);
                } else if (dao.isDuplicateRole(role)) {
                    response.setCode(1);
                    response.setMsg("role exists: " + role.getRoleName());
                } else {
                    dao.addRole(role);
                }
            }
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
