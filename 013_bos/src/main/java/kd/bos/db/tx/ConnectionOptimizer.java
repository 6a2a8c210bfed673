package kd.bos.db.tx;

import java.sql.SQLException;

import kd.bos.xdb.datasource.DBType;

/**
 * Readies a connection for commit or rollback. SQL Server keeps the unread results of the
 * statements still open on a connection; they are closed first so the end is not blocked.
 */
final class ConnectionOptimizer {

    private ConnectionOptimizer() {
    }

    static void skipMoreResults(DelegateConnection con, DBType dbType) throws SQLException {
        if (dbType == DBType.sqlserver) {
            con.closeStatements();
        }
    }
}
