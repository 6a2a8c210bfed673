/*
 * Reads and writes rows of t_monitor_role through MetadataFactory statements and maps the fid,
 * frolename, froleresource and froledescription columns onto Role objects. Each query builds a
 * DBRequest with positional parameters, runs it, and copies every Result row into a new Role.
 * Permission ids come from the classpath resource permission.json, whose nested tree is flattened
 * into a JSON array of ids. initAdminRole stores that array as the resource of an "admin" role,
 * and creates it only when no role of that name exists. Deletion asks UserDao first, so a role
 * still assigned to a user is kept.
 */
package kd.bos.eye.api.permission.dao;

import com.alibaba.fastjson.JSONArray;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.eye.api.permission.entity.Permission;
import kd.bos.eye.api.permission.entity.Role;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RoleDao {

    private static Log log = LogFactory.getLog(RoleDao.class);

    /**
     * Returns every role in table order, or an empty list when the table is empty.
     */
    public List<Role> getRoleList() {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("select fid,frolename,froleresource,froledescription from t_monitor_role", new ArrayList<>()));
        List<Result> result;
        result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Role> roleList = new ArrayList<Role>(result.size());
        for (Result row : result) {
            Role role = new Role();
            role.setId(row.getString("fid"));
            role.setRoleName(row.getString("frolename"));
            role.setRoleResource(row.getString("froleresource"));
            role.setRoleDescription(row.getString("froledescription"));
            roleList.add(role);
        }
        return roleList;
    }

    /**
     * Looks a role up by primary key; the parameter list holds exactly one value for the single
     * placeholder.
     */
    public Role getRoleById(String id) {
        DBRequest dbRequest = new DBRequest();
        List<Object> roleParamList = new ArrayList<>(1);
        roleParamList.add(id);
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("select fid,frolename,froleresource,froledescription from t_monitor_role where fid=?", roleParamList));
        List<Result> result;
        result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Role> roleList = new ArrayList<Role>(result.size());
        for (Result row : result) {
            Role role = new Role();
            role.setId(row.getString("fid"));
            role.setRoleName(row.getString("frolename"));
            role.setRoleResource(row.getString("froleresource"));
            role.setRoleDescription(row.getString("froledescription"));
            roleList.add(role);
        }
        // There is no empty check here, so an id with no matching row ends in
        // IndexOutOfBoundsException rather than null.
        return roleList.get(0);
    }

    /**
     * Unlike getRoleById, a missing name yields null, which initAdminRole relies on to decide
     * whether to create the admin role.
     */
    public Role getRoleByName(String roleName) {
        DBRequest dbRequest = new DBRequest();
        List<Object> roleParamList = new ArrayList<>(1);
        roleParamList.add(roleName);
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("select fid,frolename,froleresource,froledescription from t_monitor_role where frolename=?", roleParamList));
        List<Result> result;
        result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Role> roleList = new ArrayList<Role>(result.size());
        for (Result row : result) {
            Role role = new Role();
            role.setId(row.getString("fid"));
            role.setRoleName(row.getString("frolename"));
            role.setRoleResource(row.getString("froleresource"));
            role.setRoleDescription(row.getString("froledescription"));
            roleList.add(role);
        }
        // If several rows share the name, the first one returned by the query wins.
        return roleList.isEmpty() ? null : roleList.get(0);
    }

    /**
     * Loads permission.json from the context class loader and parses it as a JSON array.
     */
    public JSONArray getPermissionConfigJSON() {
        StringBuilder json = new StringBuilder();
        try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("permission.json")) {
            // A missing resource makes requireNonNull throw; the outer catch logs it and parsing
            // then runs on whatever text was read.
            try (InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
                 BufferedReader reader = new BufferedReader(inputStreamReader)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, which is harmless for JSON because line
                    // breaks are only whitespace.
                    json.append(line);
                }
            }
        } catch (Exception e) {
            log.error("can not read permission.json!", e);
        }
        return JSONArray.parseArray(json.toString());
    }

    /**
     * Returns every permission id as one JSON string array, used as the full resource set of the
     * admin role.
     */
    public String getAllPermission() {
        JSONArray jsonArray = getPermissionConfigJSON();
        List<Permission> permissions = jsonArray.toJavaList(Permission.class);
        List<String> permissionStrings = new ArrayList<>(10);
        // With a tree such as a(b), c, the walk yields ["a","b","c"]: each parent comes before its
        // children.
        reverse(permissions, permissionStrings);
        return JSONArray.toJSONString(permissionStrings);
    }

    /**
     * Depth-first, pre-order flattening that appends each node's id, then recurses into its
     * children; the caller's list collects the result.
     */
    public void reverse(List<Permission> permissons, List<String> permissionString) {
        for (Permission permisson : permissons) {
            permissionString.add(permisson.getId());
            // getChildren must return a non-null list, empty for leaves, or this call throws.
            if (!permisson.getChildren().isEmpty()) {
                reverse(permisson.getChildren(), permissionString);
            }
        }
    }

    /**
     * Duplicate means any row with the same role name; the role's id is not compared.
     */
    public boolean isDuplicateRole(Role role) {
        DBRequest dbRequest = new DBRequest();
        List<Object> roleParamList = new ArrayList<>(1);
        roleParamList.add(role.getRoleName());
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("select frolename from t_monitor_role where frolename=?", roleParamList));
        List<Result> result;
        result = MetadataFactory.getStatement().executeQuery(dbRequest);
        return result.size() > 0;
    }

    /**
     * Generates a fresh string id and writes it back into the passed Role, so after this call the
     * caller sees the stored id.
     */
    public void addRole(Role role) {
        role.setId(DB.genStringId("t_monitor_role"));
        List<Object> roleParamList = new ArrayList<>(4);
        roleParamList.add(role.getId());
        roleParamList.add(role.getRoleName());
        roleParamList.add(role.getRoleResource());
        roleParamList.add(role.getRoleDescription());
        // The order of values in roleParamList must match the column order in this statement.
        String sql = "insert into t_monitor_role(fid,frolename,froleresource,froledescription) values(?,?,?,?)";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, roleParamList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    /**
     * Seeds the "admin" role with every permission from permission.json; repeat calls do nothing
     * once a role with that name exists.
     */
    public void initAdminRole() {
        if (getRoleByName("admin") != null) {
            return;
        }
        Role role = new Role();
        role.setId(DB.genStringId("t_monitor_role"));
        role.setRoleName("admin");
        role.setRoleResource(getAllPermission());
        role.setRoleDescription(BosRes.get("bos-eye", "RoleInit", "系统管理员角色"));
        addRole(role);
    }

    /**
     * Updates all three data columns by fid; the id is added last because it fills the WHERE
     * placeholder.
     */
    public void editRole(Role role) {
        DBRequest dbRequest = new DBRequest();
        List<Object> roleParamList = new ArrayList<>(6);
        roleParamList.add(role.getRoleName());
        roleParamList.add(role.getRoleResource());
        roleParamList.add(role.getRoleDescription());
        roleParamList.add(role.getId());
        String sql = "update t_monitor_role set frolename=?,froleresource=?,froledescription=? where fid=?";
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, roleParamList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    /**
     * Returns false and deletes nothing while any user still refers to this role; otherwise
     * deletes by fid and returns true.
     */
    public boolean deleteRole(Role role) {
        UserDao userDao = new UserDao();
        // Users refer to roles by role name in fuserrole, not by fid, so the count is keyed on the
        // name.
        int userCount = userDao.getUserCountByRole(role.getRoleName());
        if (userCount != 0) {
            return false;
        }
        List<Object> roleParamList = new ArrayList<>(1);
        roleParamList.add(role.getId());
        DBRequest dbRequest = new DBRequest();
        String sql = "delete from t_monitor_role where fid=?";
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, roleParamList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
        return true;
    }

}
