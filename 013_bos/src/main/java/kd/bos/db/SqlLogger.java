package kd.bos.db;

/**
 * Receives the SQL the DB runs (with its parameters) and the SQL cost lines, instead of the DB
 * log; also set on XDB for its sharding SQL lines.
 */
public interface SqlLogger extends kd.bos.xdb.log.SqlLogger {

    void logSQL(String sql, Object[] params);
}
