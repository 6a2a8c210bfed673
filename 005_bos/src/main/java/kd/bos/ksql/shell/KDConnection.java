/*
 * Wraps a JDBC connection so that each statement made from it carries KSQL translated into the SQL
 * of one database kind. Prepared and callable statements are translated here, and the translated
 * text is handed to KDStatementHandler. Plain statements are translated by the handler when SQL
 * reaches execute or addBatch. Both paths call translate, which passes the SQL and this
 * connection's dbType to KSqlTranslator. Transactions, metadata, LOB factories, client info and
 * timeouts go unchanged to the wrapped connection. The only state is the three final fields, fixed
 * at construction.
 */
package kd.bos.ksql.shell;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import kd.bos.ksql.KSqlTranslator;

/**
 * A connection of the KSQL layer: a JDBC connection together with the kind of database behind it
 * (DbType) and what it was opened with (traceInfo, for tracing and slow-SQL logs). The SQL of its
 * statements is translated from KSQL to the database's own (KSqlTranslator) and their executions
 * traced (KDStatementHandler); every other JDBC call goes to the wrapped connection; unwrap finds
 * this class or the wrapped connection's own.
 */
public class KDConnection implements Connection {
    /**
     * The connection on which each statement is created and to which each other call is forwarded;
     * it is set once and not replaced.
     */
    private final Connection delegate;
    /**
     * Fixed at construction, so every translation made through this connection targets the same
     * database kind.
     */
    private final int dbType;
    /**
     * Created once per connection. The statement handler passes the whole KDConnection to
     * JdbcTrace.executeAfter, and this object can be reached from there.
     */
    private final TraceInfo traceInfo;

    public KDConnection(Connection delegate, int dbType, String originalUrl) {
        this.delegate = delegate;
        this.dbType = dbType;
        // The url is only stored here; nothing in this class parses or checks it.
        this.traceInfo = new TraceInfo(originalUrl);
    }

    /**
     * One of the DbType numbers.
     */
    public int getDbType() {
        return dbType;
    }

    /**
     * The KSQL statement in this database's SQL.
     */
    public String translate(String sql) {
        // The single translation point: the prepare methods, nativeSQL and KDStatementHandler (for
        // execute and addBatch SQL) all reach KSqlTranslator through here.
        return KSqlTranslator.translate(sql, dbType);
    }

    public TraceInfo traceInfo() {
        // Returns the same instance on every call, because the field is final.
        return traceInfo;
    }

    /**
     * What a connection was opened with.
     */
    public static class TraceInfo {
        /**
         * The url exactly as passed to the KDConnection constructor.
         */
        public final String originalUrl;

        /**
         * Package-private, so only classes of this package can create one; code elsewhere can only
         * read it.
         */
        TraceInfo(String originalUrl) {
            this.originalUrl = originalUrl;
        }
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // This object is checked first. Because KDConnection implements Connection,
        // unwrap(Connection.class) returns this wrapper rather than the driver's connection; only
        // an interface this class does not implement is passed on to the delegate.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        return delegate.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Uses the same order as unwrap, so it answers true whenever unwrap would return this, and
        // otherwise defers to the delegate.
        return iface.isInstance(this) || delegate.isWrapperFor(iface);
    }

    public Statement createStatement() throws SQLException {
        // Passes null as preparedSQL because a plain statement only gets its SQL at execute or
        // addBatch, where the handler translates it and uses that text for tracing.
        return KDStatementHandler.wrap(Statement.class, this, delegate.createStatement(), null);
    }

    public PreparedStatement prepareStatement(String ksql) throws SQLException {
        // Translation happens before the driver prepares the statement, so the driver only sees
        // database SQL. The same translated text becomes the handler's preparedSQL, which is
        // traced when execute is called with no SQL argument.
        String sql = translate(ksql);
        return KDStatementHandler.wrap(PreparedStatement.class, this, delegate.prepareStatement(sql), sql);
    }

    public CallableStatement prepareCall(String ksql) throws SQLException {
        // Callable statements follow the same path as prepared ones: they are translated once
        // here, and the handler keeps the translated text for tracing.
        String sql = translate(ksql);
        return KDStatementHandler.wrap(CallableStatement.class, this, delegate.prepareCall(sql), sql);
    }

    public String nativeSQL(String ksql) throws SQLException {
        // KSQL is turned into the database's SQL first; only then does the driver apply its own
        // conversion to that text.
        return delegate.nativeSQL(translate(ksql));
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Transaction state lives only on the driver connection, so statements made by this
        // wrapper commit and roll back with it.
        delegate.setAutoCommit(autoCommit);
    }

    public boolean getAutoCommit() throws SQLException {
        return delegate.getAutoCommit();
    }

    public void commit() throws SQLException {
        delegate.commit();
    }

    public void rollback() throws SQLException {
        delegate.rollback();
    }

    public void close() throws SQLException {
        // Closes the driver connection. The wrapper holds no resources of its own to release.
        delegate.close();
    }

    public boolean isClosed() throws SQLException {
        return delegate.isClosed();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        // The driver's metadata describes the database and its SQL, not KSQL.
        return delegate.getMetaData();
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        delegate.setReadOnly(readOnly);
    }

    public boolean isReadOnly() throws SQLException {
        return delegate.isReadOnly();
    }

    public void setCatalog(String catalog) throws SQLException {
        delegate.setCatalog(catalog);
    }

    public String getCatalog() throws SQLException {
        return delegate.getCatalog();
    }

    public void setTransactionIsolation(int level) throws SQLException {
        delegate.setTransactionIsolation(level);
    }

    public int getTransactionIsolation() throws SQLException {
        return delegate.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException {
        return delegate.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        delegate.clearWarnings();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        // The result set type and concurrency are passed to the driver unchanged; the SQL is still
        // translated later, at execute.
        return KDStatementHandler.wrap(Statement.class, this, delegate.createStatement(resultSetType, resultSetConcurrency), null);
    }

    public PreparedStatement prepareStatement(String ksql, int resultSetType, int resultSetConcurrency) throws SQLException {
        String sql = translate(ksql);
        // The same as the one-argument form, with the result set options passed to the driver
        // unchanged.
        return KDStatementHandler.wrap(PreparedStatement.class, this, delegate.prepareStatement(sql, resultSetType, resultSetConcurrency), sql);
    }

    public CallableStatement prepareCall(String ksql, int resultSetType, int resultSetConcurrency) throws SQLException {
        String sql = translate(ksql);
        return KDStatementHandler.wrap(CallableStatement.class, this, delegate.prepareCall(sql, resultSetType, resultSetConcurrency), sql);
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return delegate.getTypeMap();
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        delegate.setTypeMap(map);
    }

    public void setHoldability(int holdability) throws SQLException {
        delegate.setHoldability(holdability);
    }

    public int getHoldability() throws SQLException {
        return delegate.getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException {
        return delegate.setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        return delegate.setSavepoint(name);
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        delegate.rollback(savepoint);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        delegate.releaseSavepoint(savepoint);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // The holdability form of createStatement; as with the other forms, SQL is translated
        // later by the handler.
        return KDStatementHandler.wrap(Statement.class, this, delegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), null);
    }

    public PreparedStatement prepareStatement(String ksql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        String sql = translate(ksql);
        // Translates first, then passes all three result set options to the driver.
        return KDStatementHandler.wrap(PreparedStatement.class, this, delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql);
    }

    public CallableStatement prepareCall(String ksql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        String sql = translate(ksql);
        // Translates first, then passes all three result set options to the driver for the
        // callable statement.
        return KDStatementHandler.wrap(CallableStatement.class, this, delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql);
    }

    public PreparedStatement prepareStatement(String ksql, int autoGeneratedKeys) throws SQLException {
        String sql = translate(ksql);
        // Result sets returned later by getGeneratedKeys go through the handler's call and are
        // wrapped like query results.
        return KDStatementHandler.wrap(PreparedStatement.class, this, delegate.prepareStatement(sql, autoGeneratedKeys), sql);
    }

    public PreparedStatement prepareStatement(String ksql, int[] columnIndexes) throws SQLException {
        String sql = translate(ksql);
        // The column indexes refer to the translated statement the driver prepares.
        return KDStatementHandler.wrap(PreparedStatement.class, this, delegate.prepareStatement(sql, columnIndexes), sql);
    }

    public PreparedStatement prepareStatement(String ksql, String[] columnNames) throws SQLException {
        String sql = translate(ksql);
        // The column names are passed as given; only the SQL text is translated.
        return KDStatementHandler.wrap(PreparedStatement.class, this, delegate.prepareStatement(sql, columnNames), sql);
    }

    public Clob createClob() throws SQLException {
        // LOB objects come from the driver directly and are not wrapped.
        return delegate.createClob();
    }

    public Blob createBlob() throws SQLException {
        return delegate.createBlob();
    }

    public NClob createNClob() throws SQLException {
        return delegate.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        return delegate.createSQLXML();
    }

    public boolean isValid(int timeout) throws SQLException {
        // Validity is whatever the driver reports for its own connection.
        return delegate.isValid(timeout);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // Client info is not SQL, so it reaches the driver without translation.
        delegate.setClientInfo(name, value);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        delegate.setClientInfo(properties);
    }

    public String getClientInfo(String name) throws SQLException {
        return delegate.getClientInfo(name);
    }

    public Properties getClientInfo() throws SQLException {
        return delegate.getClientInfo();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        // Arrays are created by the driver; typeName is not translated.
        return delegate.createArrayOf(typeName, elements);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return delegate.createStruct(typeName, attributes);
    }

    public void setSchema(String schema) throws SQLException {
        // The schema is set on the driver connection, so statements made afterwards run against
        // it.
        delegate.setSchema(schema);
    }

    public String getSchema() throws SQLException {
        return delegate.getSchema();
    }

    public void abort(Executor executor) throws SQLException {
        // Goes straight to the driver, the same as close.
        delegate.abort(executor);
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        delegate.setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException {
        return delegate.getNetworkTimeout();
    }
}
