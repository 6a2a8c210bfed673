/*
 * Stores monitor console accounts in t_monitor_user and reads them back as User objects, with each
 * method building a parameterised DBRequest and running it through MetadataFactory. Passwords are
 * hashed by MonitorLoginUtils before they are written, and expiry dates are checked against the
 * yyyy-MM-dd pattern before storage or stored as null. Users keep their role as a role name in
 * fuserrole, which RoleDao counts before deleting a role. initAdminUser seeds one account from the
 * monitor.user and monitor.password system properties, and isDuplicateUser also reserves that
 * configured name.
 */
package kd.bos.eye.api.permission.dao;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.api.permission.entity.UserRequest;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class UserDao {

    private static Log log = LogFactory.getLog(UserDao.class);

    /**
     * Expiry text from requests must match this pattern; anything else makes LocalDate.parse throw
     * DateTimeParseException.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Lists all users without the password column; getUserByName is the only query here that reads
     * it.
     */
    public List<User> getUserList() {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("select fid,fusername,fuserrole,fusersource,fuserdescription,fexpiredate from t_monitor_user", new ArrayList<>()));
        List<Result> result;
        result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<User> userList = new ArrayList<User>(result.size());
        for (Result row : result) {
            User user = new User();
            user.setId(row.getString("fid"));
            user.setUserName(row.getString("fusername"));
            user.setUserRole(row.getString("fuserrole"));
            user.setUserSource(row.getString("fusersource"));
            user.setUserDescription(row.getString("fuserdescription"));
            user.setExpireDate(row.getString("fexpiredate"));
            userList.add(user);
        }
        return userList;
    }

    /**
     * Returns the first user with this name, including the stored password hash, or null when none
     * matches.
     */
    public User getUserByName(String userName) {
        DBRequest dbRequest = new DBRequest();
        List<Object> userParamList = new ArrayList<>(1);
        userParamList.add(userName);
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("select fid,fusername,fuserpassword,fuserrole,fusersource,fuserdescription,fexpiredate from t_monitor_user where fusername=?", userParamList));
        List<Result> result;
        result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<User> userList = new ArrayList<User>(result.size());
        for (Result row : result) {
            User user = new User();
            user.setId(row.getString("fid"));
            user.setUserName(row.getString("fusername"));
            user.setUserPassword(row.getString("fuserpassword"));
            user.setUserRole(row.getString("fuserrole"));
            user.setUserSource(row.getString("fusersource"));
            user.setUserDescription(row.getString("fuserdescription"));
            user.setExpireDate(row.getString("fexpiredate"));
            userList.add(user);
        }
        return userList.size() != 0 ? userList.get(0) : null;
    }

    /**
     * Counts users whose fuserrole equals the given role name; RoleDao.deleteRole refuses to
     * delete while this is nonzero.
     */
    public int getUserCountByRole(String roleName) {
        DBRequest dbRequest = new DBRequest();
        List<Object> userParamList = new ArrayList<>(1);
        userParamList.add(roleName);
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("select fid from t_monitor_user where fuserrole=?", userParamList));
        List<Result> result;
        result = MetadataFactory.getStatement().executeQuery(dbRequest);
        return result.size();
    }

    /**
     * A name counts as taken if it equals the monitor.user system property or appears in any row
     * of the table.
     */
    public boolean isDuplicateUser(User user) {
        // The comparison is called on the property value, so monitor.user is expected to be set
        // whenever this runs.
        String adminUser = System.getProperty("monitor.user");
        if (adminUser.equals(user.getUserName())) {
            return true;
        }
        DBRequest dbRequest = new DBRequest();
        List<Object> userParamList = new ArrayList<>(1);
        userParamList.add(user.getUserName());
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("select fusername from t_monitor_user where fusername=?", userParamList));
        List<Result> result;
        result = MetadataFactory.getStatement().executeQuery(dbRequest);
        return result.size() > 0;
    }

    /**
     * Assigns a new generated id to the request, then inserts it with the password hashed and the
     * expiry date normalised.
     */
    public void addUser(UserRequest user) {
        user.setId(DB.genStringId("t_monitor_user"));
        List<Object> userParamList = new ArrayList<>(6);
        userParamList.add(user.getId());
        userParamList.add(user.getUserName());
        userParamList.add(MonitorLoginUtils.encryptPSWWihtSHA256(user.getUserPassword()));
        userParamList.add(user.getUserRole());
        userParamList.add(user.getUserSource());
        userParamList.add(user.getUserDescription());
        // A null or empty expiry date is stored as SQL null; any other value is parsed and written
        // back as LocalDate's ISO text.
        if (user.getExpireDate() == null || user.getExpireDate().isEmpty()) {
            userParamList.add(null);
        } else {
            userParamList.add(LocalDate.parse(user.getExpireDate(), dateTimeFormatter).toString());
        }
        String sql = "insert into t_monitor_user(fid,fusername,fuserpassword,fuserrole,fusersource,fuserdescription,fexpiredate) values(?,?,?,?,?,?,?)";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, userParamList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    /**
     * Creates the configured admin account once, giving it the role name "admin" that matches
     * RoleDao.initAdminRole.
     */
    public void initAdminUser() {
        String initUser = System.getProperty("monitor.user");
        String initPassword = System.getProperty("monitor.password");
        // 避免重复初始化
        if (getUserByName(initUser) != null) {
            return;
        }
        UserRequest userRequest = new UserRequest();
        userRequest.setId(DB.genStringId("t_monitor_user"));
        userRequest.setUserName(initUser);
        userRequest.setUserRole("admin");
        // The source column gets a single space rather than an empty value.
        userRequest.setUserSource(" ");
        userRequest.setExpireDate(null);
        userRequest.setUserDescription(BosRes.get("bos-eye", "UserInit", "系统管理员"));
        // The property holds an Encrypters-encoded password; the decoded plaintext is then hashed
        // by addUser. With no property, the password stays unset.
        if (initPassword != null) {
            initPassword = Encrypters.decode(initPassword);
            try {
                userRequest.setUserPassword(initPassword);
            } catch (Exception e) {
                log.error("encryptAes failed!", e);
            }
        }
        addUser(userRequest);
    }

    /**
     * Overwrites every column of the row with the given fid, so the request must carry complete
     * values, not only the changed ones.
     */
    public void editUser(UserRequest user) {
        DBRequest dbRequest = new DBRequest();
        List<Object> userParamList = new ArrayList<>(6);
        userParamList.add(user.getUserName());
        // Whatever password the request holds is hashed again and stored, so it must be the
        // plaintext, not a value already hashed.
        userParamList.add(MonitorLoginUtils.encryptPSWWihtSHA256(user.getUserPassword()));
        userParamList.add(user.getUserRole());
        userParamList.add(user.getUserSource());
        userParamList.add(user.getUserDescription());
        if (user.getExpireDate() == null || user.getExpireDate().isEmpty()) {
            userParamList.add(null);
        } else {
            userParamList.add(LocalDate.parse(user.getExpireDate(), dateTimeFormatter).toString());
        }
        // The id is added last because it binds the WHERE placeholder after the six SET values.
        userParamList.add(user.getId());
        String sql = "update t_monitor_user set fusername=?,fuserpassword=?,fuserrole=?,fusersource=?,fuserdescription=?,fexpiredate=? where fid=?";
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, userParamList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    /**
     * Deletes by fid only; other fields of the passed User are ignored.
     */
    public void deleteUser(User user) {
        List<Object> userParamList = new ArrayList<>(1);
        userParamList.add(user.getId());
        DBRequest dbRequest = new DBRequest();
        String sql = "delete from t_monitor_user where fid=?";
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, userParamList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    /**
     * Returns only role names, which are the values stored in a user's fuserrole column.
     */
    public List<String> getRoleList() {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("select frolename from t_monitor_role", new ArrayList<>()));
        List<Result> result;
        result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<String> roleList = new ArrayList<String>(result.size());
        for (Result row : result) {
            roleList.add(row.getString("frolename"));
        }
        return roleList;
    }

}
