package kd.bos.ksql;

/**
 * The database kinds the KSQL layer translates for, by number.
 */
public class DbType {
    public static final int MS_SQL_SERVER = 1;
    public static final int ORACLE = 2;
    public static final int MYSQL = 3;
    public static final int POSTGRESQL = 4;
    public static final int DM = 5;
    public static final int GS = 6;

    private DbType() {
    }

    /**
     * The kind's name; an unknown number gives "Unknown".
     */
    public static String getName(int dbType) {
        switch (dbType) {
            case MS_SQL_SERVER:
                return "SQLServer";
            case ORACLE:
                return "Oracle";
            case MYSQL:
                return "MySQL";
            case POSTGRESQL:
                return "PostgreSQL";
            case DM:
                return "DM";
            case GS:
                return "Gauss";
            default:
                return "Unknown";
        }
    }
}
