package kd.bos.government.metadata.db;

import kd.bos.db.DBType;

/**
 * The monitor database as the config centre or the management centre keeps it (JSON): dbType
 * (a DBType name such as MySQL or PostgreSQL), ip, port, dbName, userName, password (encoded).
 */
public class DBConfig {
    private String dbType;
    private String ip;
    private int port;
    private String dbName;
    private String userName;
    private String password;

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    /**
     * The DBType of dbType, ignoring case.
     */
    public DBType getEnumDbType() {
        for (DBType type : DBType.values()) {
            if (type.name().equalsIgnoreCase(dbType)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown dbType " + dbType);
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
