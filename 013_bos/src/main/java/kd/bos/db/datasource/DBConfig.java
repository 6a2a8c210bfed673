package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBType;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;

/**
 * One database a route key of an account leads to: kind, address, schema, user, password, pool
 * properties, load factor and whether it is a read-only copy. The configs come from the data
 * centre: those registered in this process (__replaceDataCenter), else the account's database
 * instances in the tenant settings (AccountUtils), the latter kept per tenant, account and route
 * until loaded again.
 */
public class DBConfig {
    private static final Map<String, List<DBConfig>> registered = new ConcurrentHashMap<>();
    private static final Map<String, List<DBConfig>> loaded = new ConcurrentHashMap<>();

    private String tenantId;
    private String accountId;
    private String routeKey;
    private DBType dbType;
    private String ip;
    private int port;
    private String schema;
    private String user;
    private String password;
    private Properties dataSourceProperties;
    private int loadFactor;
    private boolean readOnly;
    private String url;

    public static DBConfig of(String tenantId, String accountId, String routeKey, DBType dbType, String ip, int port,
            String db, String user, String pwd, Properties dataSourceProperties, int loadFactor, boolean readOnly) {
        DBConfig c = new DBConfig();
        c.tenantId = tenantId;
        c.accountId = accountId;
        c.routeKey = routeKey.trim().toLowerCase();
        c.dbType = dbType;
        c.ip = ip;
        c.port = port;
        c.schema = db;
        c.user = user;
        c.password = pwd;
        c.dataSourceProperties = dataSourceProperties == null ? new Properties() : dataSourceProperties;
        c.loadFactor = loadFactor;
        c.readOnly = readOnly;
        c.url = DataSourceURLs.genURL(dbType, ip, port, db);
        return c;
    }

    /**
     * The config of a database instance of an account. The instance's type code: 0 Oracle (DM on
     * port 5236 with oracle_5236_as_dm), 1 and 4 PostgreSQL, 2 MySQL, 3 DM, 5 Gauss 100, 6 SQL
     * Server; readonly "true" or "1" marks a read-only copy.
     */
    public static DBConfig fromDBInstance(DBInstance db, String tenantId, String accountId) {
        int port = Integer.parseInt(db.getDbport().trim());
        DBType type;
        switch (db.getDbtype().trim()) {
            case "0":
                type = port == 5236 && Boolean.getBoolean("oracle_5236_as_dm") ? DBType.DM : DBType.Oracle;
                break;
            case "1":
            case "4":
                type = DBType.PostgreSQL;
                break;
            case "2":
                type = DBType.MySQL;
                break;
            case "3":
                type = DBType.DM;
                break;
            case "5":
                type = DBType.GS100;
                break;
            case "6":
                type = DBType.SQLServer;
                break;
            default:
                throw new UnsupportedOperationException("Parse dbType fail,unknown dbType : " + db.getDbtype());
        }
        String ro = db.getReadOnly();
        boolean readOnly = "true".equalsIgnoreCase(ro) || "1".equals(ro);
        int loadFactor = db.getLoadFactor() == null ? 1 : db.getLoadFactor();
        return of(tenantId, accountId, db.getRouteKey(), type, db.getDbip(), port, db.getDBInsatnce(),
                db.getDbuser(), db.getDbpassword(), db.getDefaultProperties(), loadFactor, readOnly);
    }

    /**
     * Registers configs in the data centre of this process, replacing those of the same tenant,
     * account and route.
     */
    public static void __replaceDataCenter(List<DBConfig> configs) {
        Map<String, List<DBConfig>> byKey = new ConcurrentHashMap<>();
        for (DBConfig c : configs) {
            byKey.computeIfAbsent(key(c.tenantId, c.accountId, c.routeKey), k -> new ArrayList<>()).add(c);
        }
        registered.putAll(byKey);
        for (String k : byKey.keySet()) {
            loaded.remove(k);
        }
    }

    /**
     * The configs of a route of an account, the primary first; empty when the data centre has
     * none. With useCache the configs loaded before are given, else they are read anew.
     */
    public static List<DBConfig> loadFromDataCenter(String tenantId, String routeKey, String accountId,
            boolean useCache) {
        String route = routeKey == null ? "" : routeKey.trim().toLowerCase();
        String key = key(tenantId, accountId, route);
        List<DBConfig> list = registered.get(key);
        if (list != null) {
            return list;
        }
        if (useCache) {
            list = loaded.get(key);
            if (list != null) {
                return list;
            }
        }
        list = new ArrayList<>(2);
        Account account = AccountUtils.getAccountById(tenantId, accountId);
        if (account != null) {
            for (DBInstance db : account.getDBInstanceList()) {
                if (db.getRouteKey() != null && route.equals(db.getRouteKey().trim().toLowerCase())) {
                    DBConfig c = fromDBInstance(db, tenantId, accountId);
                    if (c.readOnly) {
                        list.add(c);
                    } else {
                        list.add(0, c);
                    }
                }
            }
        }
        list = Collections.unmodifiableList(list);
        loaded.put(key, list);
        return list;
    }

    private static String key(String tenantId, String accountId, String routeKey) {
        return tenantId + '#' + accountId + '#' + routeKey;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public DBType getDBType() {
        return dbType;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getSchema() {
        return schema;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }

    public Properties getDataSourceProperties() {
        return dataSourceProperties;
    }

    public int getLoadFactor() {
        return loadFactor;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * The physical database: server, port, schema and user. Configs with the same sharing id
     * reach the same data.
     */
    public String getSharingId() {
        return (ip + ':' + port + '/' + schema + '#' + user).toLowerCase();
    }

    /**
     * Whether a pool opened for this config can serve the other: the same database and user.
     */
    public boolean canSharing(DBConfig other) {
        return other != null && getSharingId().equals(other.getSharingId());
    }

    /**
     * Whether both are on the same server with the same user (the schema may differ).
     */
    boolean sameServer(DBConfig other) {
        return other != null && dbType == other.dbType && Objects.equals(ip, other.ip) && port == other.port
                && Objects.equals(user, other.user);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DBConfig)) {
            return false;
        }
        DBConfig c = (DBConfig) o;
        return Objects.equals(url, c.url) && Objects.equals(user, c.user) && readOnly == c.readOnly
                && Objects.equals(routeKey, c.routeKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, user, readOnly, routeKey);
    }

    @Override
    public String toString() {
        return "DBConfig{" + tenantId + '#' + accountId + '#' + routeKey + ", " + dbType + ", " + ip + ':' + port + '/'
                + schema + ", user=" + user + ", readOnly=" + readOnly + ", loadFactor=" + loadFactor + '}';
    }
}
