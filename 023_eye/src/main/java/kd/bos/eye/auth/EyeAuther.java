package kd.bos.eye.auth;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.permission.dao.RoleDao;
import kd.bos.eye.api.permission.dao.UserDao;
import kd.bos.eye.api.permission.entity.Role;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.util.StringUtils;

/**
 * The eye's users: the administrator monitor.user/monitor.password, and the users of
 * t_monitor_user (SHA-256 passwords, a role, an expiry date). Wrong passwords are counted per user
 * for 30 minutes; monitor.login.maxErrorTimes (5) of them lock the user; a right one before that
 * clears the count.
 */
public class EyeAuther {
    private static final String ERROR_KEY = "monitor-forbidden-account-";
    private static final int LOCK_SECONDS = 30 * 60;

    private static DistributeSessionlessCache cache() {
        return SessionStore.get().getCache();
    }

    /**
     * Whether the password is the user's; a wrong one is counted, a right one clears the count of a
     * user not locked.
     */
    public static boolean checkUser(String user, String password) {
        boolean ok;
        if (user.equals(System.getProperty("monitor.user"))) {
            String mp = System.getProperty("monitor.password");
            ok = mp != null && Encrypters.decode(mp).equals(password);
        } else {
            User u = new UserDao().getUserByName(user);
            ok = u != null && u.getUserPassword() != null
                    && u.getUserPassword().equals(MonitorLoginUtils.encryptPSWWihtSHA256(password));
        }
        if (!ok) {
            cache().put(ERROR_KEY + user, String.valueOf(errorTimes(user) + 1), LOCK_SECONDS);
        } else if (!isLocked(user)) {
            cache().remove(ERROR_KEY + user);
        }
        return ok;
    }

    private static int errorTimes(String user) {
        String n = cache().get(ERROR_KEY + user);
        return StringUtils.isEmpty(n) ? 0 : Integer.parseInt(n);
    }

    public static boolean isLocked(String user) {
        return errorTimes(user) >= Integer.getInteger("monitor.login.maxErrorTimes", 5);
    }

    public static boolean isForbidden(String user) {
        return isLocked(user);
    }

    /**
     * Whether the user's expiry date has passed.
     */
    public static boolean isExpirePassword(String user) {
        User u = new UserDao().getUserByName(user);
        if (u == null || StringUtils.isEmpty(u.getExpireDate())) {
            return false;
        }
        String date = u.getExpireDate();
        return LocalDate.parse(date.length() > 10 ? date.substring(0, 10) : date).isBefore(LocalDate.now());
    }

    /**
     * Opens a session for the user and gives its token.
     */
    public static String newToken(String user, String password) {
        String token = UUID.randomUUID().toString().replace("-", "");
        Map<String, String> info = new HashMap<>();
        info.put("user", user);
        info.put("token", token);
        info.put("isFirstLogin", "false");
        info.put("isExpired", "false");
        if (user.equals(System.getProperty("monitor.user"))) {
            info.put("role", "admin");
        }
        SessionStore.get().store(token, info);
        return token;
    }

    /**
     * The permissions of the user's role (all for the administrator).
     */
    public static String getUserPermission(String user) {
        if (user.equals(System.getProperty("monitor.user"))) {
            return new RoleDao().getAllPermission();
        }
        User u = new UserDao().getUserByName(user);
        return u == null ? "[]" : getRolePermission(u.getUserRole());
    }

    public static String getRolePermission(String roleName) {
        if ("admin".equals(roleName)) {
            return new RoleDao().getAllPermission();
        }
        Role role = new RoleDao().getRoleByName(roleName);
        return role == null || role.getRoleResource() == null ? "[]" : role.getRoleResource();
    }
}
