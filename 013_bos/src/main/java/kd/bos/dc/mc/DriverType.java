package kd.bos.dc.mc;

import kd.bos.ksql.DbType;

/**
 * The JDBC drivers the management centre's database may be reached with, and the kind of
 * database each one is for.
 */
public enum DriverType {
    MYSQL("com.mysql.cj.jdbc.Driver", DbType.MYSQL),
    MYSQL5("com.mysql.jdbc.Driver", DbType.MYSQL),
    MARIADB("org.mariadb.jdbc.Driver", DbType.MYSQL),
    POSTGRESQL("org.postgresql.Driver", DbType.POSTGRESQL),
    ORACLE("oracle.jdbc.driver.OracleDriver", DbType.ORACLE),
    SQLSERVER("com.microsoft.sqlserver.jdbc.SQLServerDriver", DbType.MS_SQL_SERVER),
    DM("dm.jdbc.driver.DmDriver", DbType.DM),
    GAUSS("com.huawei.gauss.jdbc.ZenithDriver", DbType.GS);

    private final String driverClass;
    private final int dbType;

    DriverType(String driverClass, int dbType) {
        this.driverClass = driverClass;
        this.dbType = dbType;
    }

    public String getDriverClass() {
        return driverClass;
    }

    /**
     * One of the kd.bos.ksql.DbType numbers.
     */
    public int getDbType() {
        return dbType;
    }

    public static DriverType getDriverTypeByString(String driverClass) {
        for (DriverType t : values()) {
            if (t.driverClass.equals(driverClass)) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unsupported jdbc driver: " + driverClass);
    }
}
