/*
 * Holds one database of an account as a mutable bean filled through setters. The readers put these
 * into an Account's DBInstance list. Every value is kept as given, with no parsing or checking, so
 * callers must handle nulls and convert the string fields themselves.
 */
package kd.bos.dc.api.model;

import java.util.Properties;

/**
 * A database of an account as the management centre gives it: the route key it serves, type
 * code, address, database (instance) name, schema, user, password, read-only flag, load factor
 * and default pool properties.
 */
public class DBInstance {
    private String routeKey;
    private String dbInsatnce;
    /**
     * Kept as the raw string the source supplies, not as a boolean. Nothing here interprets it, so
     * each reader decides which values mean read-only.
     */
    private String readOnly;
    private String dbSchema;
    private String dbip;
    private String dbpassword;
    /**
     * The port is a string, not a number, so a non-numeric value is stored without complaint and
     * only fails where it is used.
     */
    private String dbport;
    private String dbuser;
    private String dbtype;
    /**
     * A boxed Integer, so it stays null when the source gives no load factor, and unboxing it
     * unchecked would throw.
     */
    private Integer loadFactor;
    private String clusterDbUrl;
    private boolean cluster;
    /**
     * May be null when unset. The getter hands out the same Properties object, so changes made
     * through it alter this instance.
     */
    private Properties defaultProperties;

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getDBInsatnce() {
        return dbInsatnce;
    }

    public void setDBInsatnce(String dbInsatnce) {
        this.dbInsatnce = dbInsatnce;
    }

    public String getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(String readOnly) {
        this.readOnly = readOnly;
    }

    public String getDbSchema() {
        return dbSchema;
    }

    public void setDbSchema(String dbSchema) {
        this.dbSchema = dbSchema;
    }

    public String getDbip() {
        return dbip;
    }

    public void setDbip(String dbip) {
        this.dbip = dbip;
    }

    public String getDbpassword() {
        return dbpassword;
    }

    public void setDbpassword(String dbpassword) {
        this.dbpassword = dbpassword;
    }

    public String getDbport() {
        return dbport;
    }

    public void setDbport(String dbport) {
        this.dbport = dbport;
    }

    public String getDbuser() {
        return dbuser;
    }

    public void setDbuser(String dbuser) {
        this.dbuser = dbuser;
    }

    public String getDbtype() {
        return dbtype;
    }

    public void setDbtype(String dbtype) {
        this.dbtype = dbtype;
    }

    public Integer getLoadFactor() {
        return loadFactor;
    }

    public void setLoadFactor(Integer loadFactor) {
        this.loadFactor = loadFactor;
    }

    public String getClusterDbUrl() {
        return clusterDbUrl;
    }

    public void setClusterDbUrl(String clusterDbUrl) {
        this.clusterDbUrl = clusterDbUrl;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public Properties getDefaultProperties() {
        return defaultProperties;
    }

    public void setDefaultProperties(Properties defaultProperties) {
        this.defaultProperties = defaultProperties;
    }

    /**
     * Leaves out the password and the default properties, so printing an instance does not expose
     * them.
     */
    @Override
    public String toString() {
        // Builds routeKey->dbip:dbport/instance#user. For example, route "r", host "h", port
        // "5432", instance "db" and user "u" give "r->h:5432/db#u". Unset fields print as "null".
        return routeKey + "->" + dbip + ':' + dbport + '/' + dbInsatnce + '#' + dbuser;
    }
}
