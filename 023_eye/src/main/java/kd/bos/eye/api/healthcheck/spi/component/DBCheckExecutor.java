/*
 * Runs a connectivity and latency check against every distinct database instance configured for
 * the tenants named in system properties. check() first calls getDBConfig, which gathers each
 * tenant's instance list and drops repeats through DbInstanceList. For each instance it then maps
 * the numeric type code to a DBType with getDBType, picks a probe query with getTestSql, opens a
 * connection, runs the query and turns the elapsed time into a graded CheckResult. A failure on
 * one instance becomes an error result for that instance, and the loop moves on to the next.
 */
package kd.bos.eye.api.healthcheck.spi.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.db.DBType;
import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.healthcheck.spi.CheckResult;
import kd.bos.eye.api.healthcheck.spi.HealthCheck;
import kd.bos.ksql.DbType;
import kd.bos.ksql.shell.KDDriverUtil;

public class DBCheckExecutor implements HealthCheck {

    @Override
    public List<CheckResult> check() {
        // 需要自己去查询 mc.tenant.${租户}.data
        List<JSONObject> list = getDBConfig();
        // getDBConfig runs outside the try blocks below, so an exception while reading the tenant
        // properties ends the whole check instead of producing a per-instance error result.
        int size = list.size();
        List<CheckResult> results = new ArrayList<CheckResult>(size);
        for (int i = 0; i < size; i++) {
            JSONObject instance = list.get(i);
            Properties properties = new Properties();
            // The key "dbinsatnce" is read here and also compared in DbInstanceList, so both places must
            // use the same spelling.
            String dbInstance = instance.getString("dbinsatnce");
            String dbIp = instance.getString("dbip");
            int dbPort = instance.getIntValue("dbport");
            String dbUser = instance.getString("dbuser");
            // The label has the form ip:port/instance$user and identifies the instance in every
            // result, success or error; a missing dbport reads as 0 here.
            String instanceLabel = dbIp +":" + dbPort + "/" + dbInstance +"$" + dbUser;
            // The outer catch covers failures before connecting, such as a missing or unknown type
            // code from getDBType or a failed password decode, and reports them the same way as
            // connection failures.
            try {
                String dbTypeParam = instance.getString("dbtype");
                DBType dbType = getDBType(dbTypeParam);
                String testSql = getTestSql(dbType);
                String url = DataSourceURLs.genURL(dbType, dbIp, dbPort, dbInstance);
                // Timing starts after the URL is built, so the measured cost covers password
                // decoding, connecting, preparing and running the probe query.
                long start = System.currentTimeMillis();
                properties.setProperty("url",url);
                properties.setProperty("password", Encrypters.decode(instance.getString("dbpassword")));
                properties.setProperty("user", dbUser);
                try (Connection connection= KDDriverUtil.connect(url,properties);
                     PreparedStatement st = connection.prepareStatement(testSql);
                     ResultSet rs = st.executeQuery()) {
                    // The row value is read but not inspected; reaching this point without an
                    // exception is what counts as success.
                    if (rs.next()) {
                        rs.getString(1);
                    }
                } catch (Exception e) {
                    results.add(ComponentCheckResult.error(instanceLabel,"DB", "create connect or query db exception,message: " + e.getMessage()));
                    // Skips the success result, so a failed instance yields exactly one error
                    // entry.
                    continue;
                }
                long eclipseTime = System.currentTimeMillis() - start;
                int level = HealthCheck.getLevel(eclipseTime);
                // Success results are named by the database type, while error results always use
                // the fixed name "DB".
                results.add(ComponentCheckResult.ofResult(instanceLabel,DbType.getName(dbType.getValue()), String.format("check cost time: %d ms", eclipseTime), level));
            } catch (Exception e) {
                results.add(ComponentCheckResult.error(instanceLabel,"DB", "create connect or query db exception,message: " + e.getMessage()));
            }
        }
        return results;
    }

    /**
     * Reads the JSON array in mc.tenant.ids. For each tenant's trimmed tenantnumber it reads the
     * JSON array in mc.tenant.<number>.data and appends every element of each entry's
     * instancelist. Duplicates are then removed, keeping the first occurrence and the original
     * order, so two tenants sharing one database produce a single check.
     */
    private List<JSONObject> getDBConfig(){
        DbInstanceList list = new DbInstanceList();
        String ids = System.getProperty("mc.tenant.ids");
        JSONArray tenants = JSON.parseArray(ids);
        JSONArray ret = new JSONArray();
        int size = tenants.size();
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = tenants.getJSONObject(i);
            String tenantNumber = jsonObject.getString("tenantnumber");
            String key = "mc.tenant." + tenantNumber.trim() + ".data";
            String property = System.getProperty(key);
            JSONArray array = JSON.parseArray(property);
            int arraySize = array.size();
            for (int j = 0; j < arraySize; j++) {
                JSONObject object = array.getJSONObject(j);
                ret.addAll(object.getJSONArray("instancelist"));
            }
        }
        // 去重
        int retSize = ret.size();
        for (int i = 0; i < retSize; i++) {
            JSONObject jsonObject = ret.getJSONObject(i);
            if (!list.contains(jsonObject)) {
                list.add(jsonObject);
            }
        }
        return list;
    }

    /**
     * Oracle, and any type not listed here such as MySQL, gets a query against dual; the other
     * listed types get select 1.
     */
    private String getTestSql(DBType dbType){
        String sql = null;
        switch (dbType) {
            case Oracle:
                sql = "select 'helloConnection' from dual;";
                break;
            case GS:
            case GS100:
            case SQLServer:
            case DM:
            case PostgreSQL:
                sql = "select 1;";
                break;
            default:
                sql = "select 'helloConnection' from dual;";
                break;
        }
        return sql;
    }

    /**
     * Maps the stored string code to a DBType, for example "2" to MySQL. Any other code throws,
     * and a null code makes the string switch throw a NullPointerException; check() catches both
     * per instance.
     */
    private DBType getDBType(String type){
        switch (type) {
            case "0":
                return DBType.Oracle;
            case "1":
                return DBType.PostgreSQL;
            case "2":
                return DBType.MySQL;
            case "3":
                return DBType.DM;
            case "4":
                return DBType.GS100;
            case "5":
                return DBType.GS;
            case "6":
                return DBType.SQLServer;
            default:
               throw new RuntimeException("illegal database type");
        }
    }

    // 使用ArrayList去重
    private static class DbInstanceList extends ArrayList<JSONObject> {

        /**
         * Two entries count as equal only when ip, port, type, instance, user and encrypted
         * password all match as strings, and a missing field in the probed entry raises a
         * NullPointerException. Each call scans the whole list, so deduplication is quadratic in
         * the number of entries. Because the parameter is JSONObject rather than Object, this
         * overloads ArrayList.contains, and the call in getDBConfig binds to it since its argument
         * is typed JSONObject.
         */
        private boolean contains(JSONObject o) {
            for(int i = 0 ; i < this.size(); i++) {
                JSONObject object = this.get(i);
                boolean sameIp = o.getString("dbip").equals(object.getString("dbip"));
                if (sameIp) {
                    boolean samePort = o.getString("dbport").equals(object.getString("dbport"));
                    if (samePort) {
                        boolean sameType = o.getString("dbtype").equals(object.getString("dbtype"));
                        if (sameType) {
                            boolean sameInstance = o.getString("dbinsatnce").equals(object.getString("dbinsatnce"));
                            if (sameInstance) {
                                boolean sameUser = o.getString("dbuser").equals(object.getString("dbuser"));
                                if (sameUser) {
                                    boolean samePassword = o.getString("dbpassword").equals(object.getString("dbpassword"));
                                    if (samePassword) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
    }
}
