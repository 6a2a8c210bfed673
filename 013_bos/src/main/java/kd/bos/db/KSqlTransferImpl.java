/*
 * Adapts XDB's translation hook to KSqlTranslator by first turning XDB's database type into the
 * KSQL dialect number.
 */
package kd.bos.db;

import kd.bos.ksql.DbType;
import kd.bos.ksql.KSqlTranslator;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.ext.KSQLTransfer;

/**
 * XDB's KSQL translation, by the KSQL layer.
 */
public final class KSqlTransferImpl implements KSQLTransfer {
    /**
     * A stateless shared instance, also used by XDBImpl to translate extracted SQL.
     */
    public static final KSqlTransferImpl instance = new KSqlTransferImpl();

    private KSqlTransferImpl() {
    }

    @Override
    public String trans(String sql, DBType dbType) {
        return KSqlTranslator.translate(sql, toKsqlDbType(dbType));
    }

    /**
     * Five XDB types map one to one; every other type falls to DbType.GS.
     */
    static int toKsqlDbType(DBType dbType) {
        switch (dbType) {
            case mysql:
                return DbType.MYSQL;
            case postgresql:
                return DbType.POSTGRESQL;
            case oracle:
                return DbType.ORACLE;
            case dm:
                return DbType.DM;
            case sqlserver:
                return DbType.MS_SQL_SERVER;
            default:
                return DbType.GS;
        }
    }
}
