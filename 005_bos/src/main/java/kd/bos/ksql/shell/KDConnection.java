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
    private final Connection delegate;
    private final int dbType;
    private final TraceInfo traceInfo;

    public KDConnection(Connection delegate, int dbType, String originalUrl) {
        this.delegate = delegate;
        this.dbType = dbType;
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
        return KSqlTranslator.translate(sql, dbType);
    }

    public TraceInfo traceInfo() {
        return traceInfo;
    }

    /**
     * What a connection was opened with.
     */
    public static class TraceInfo {
        public final String originalUrl;

        TraceInfo(String originalUrl) {
            this.originalUrl = originalUrl;
        }
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        return delegate.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || delegate.isWrapperFor(iface);
    }

    public Statement createStatement() throws SQLException {
        return KDStatementHandler.wrap(Statement.class, this, delegate.createStatement(), null);
    }

    public PreparedStatement prepareStatement(String a0) throws SQLException {
        String sql = translate(a0);
        return KDStatementHandler.wrap(PreparedStatement.class, this, delegate.prepareStatement(sql), sql);
    }

    public CallableStatement prepareCall(String a0) throws SQLException {
        String sql = translate(a0);
        return KDStatementHandler.wrap(CallableStatement.class, this, delegate.prepareCall(sql), sql);
    }

    public String nativeSQL(String a0) throws SQLException {
        return delegate.nativeSQL(translate(a0));
    }

    public void setAutoCommit(boolean a0) throws SQLException {
        delegate.setAutoCommit(a0);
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
        delegate.close();
    }

    public boolean isClosed() throws SQLException {
        return delegate.isClosed();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return delegate.getMetaData();
    }

    public void setReadOnly(boolean a0) throws SQLException {
        delegate.setReadOnly(a0);
    }

    public boolean isReadOnly() throws SQLException {
        return delegate.isReadOnly();
    }

    public void setCatalog(String a0) throws SQLException {
        delegate.setCatalog(a0);
    }

    public String getCatalog() throws SQLException {
        return delegate.getCatalog();
    }

    public void setTransactionIsolation(int a0) throws SQLException {
        delegate.setTransactionIsolation(a0);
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

    public Statement createStatement(int a0, int a1) throws SQLException {
        return KDStatementHandler.wrap(Statement.class, this, delegate.createStatement(a0, a1), null);
    }

    public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException {
        String sql = translate(a0);
        return KDStatementHandler.wrap(PreparedStatement.class, this, delegate.prepareStatement(sql, a1, a2), sql);
    }

    public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException {
        String sql = translate(a0);
        return KDStatementHandler.wrap(CallableStatement.class, this, delegate.prepareCall(sql, a1, a2), sql);
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return delegate.getTypeMap();
    }

    public void setTypeMap(Map<String, Class<?>> a0) throws SQLException {
        delegate.setTypeMap(a0);
    }

    public void setHoldability(int a0) throws SQLException {
        delegate.setHoldability(a0);
    }

    public int getHoldability() throws SQLException {
        return delegate.getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException {
        return delegate.setSavepoint();
    }

    public Savepoint setSavepoint(String a0) throws SQLException {
        return delegate.setSavepoint(a0);
    }

    public void rollback(Savepoint a0) throws SQLException {
        delegate.rollback(a0);
    }

    public void releaseSavepoint(Savepoint a0) throws SQLException {
        delegate.releaseSavepoint(a0);
    }

    public Statement createStatement(int a0, int a1, int a2) throws SQLException {
        return KDStatementHandler.wrap(Statement.class, this, delegate.createStatement(a0, a1, a2), null);
    }

    public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException {
        String sql = translate(a0);
        return KDStatementHandler.wrap(PreparedStatement.class, this, delegate.prepareStatement(sql, a1, a2, a3), sql);
    }

    public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException {
        String sql = translate(a0);
        return KDStatementHandler.wrap(CallableStatement.class, this, delegate.prepareCall(sql, a1, a2, a3), sql);
    }

    public PreparedStatement prepareStatement(String a0, int a1) throws SQLException {
        String sql = translate(a0);
        return KDStatementHandler.wrap(PreparedStatement.class, this, delegate.prepareStatement(sql, a1), sql);
    }

    public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException {
        String sql = translate(a0);
        return KDStatementHandler.wrap(PreparedStatement.class, this, delegate.prepareStatement(sql, a1), sql);
    }

    public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException {
        String sql = translate(a0);
        return KDStatementHandler.wrap(PreparedStatement.class, this, delegate.prepareStatement(sql, a1), sql);
    }

    public Clob createClob() throws SQLException {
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

    public boolean isValid(int a0) throws SQLException {
        return delegate.isValid(a0);
    }

    public void setClientInfo(String a0, String a1) throws SQLClientInfoException {
        delegate.setClientInfo(a0, a1);
    }

    public void setClientInfo(Properties a0) throws SQLClientInfoException {
        delegate.setClientInfo(a0);
    }

    public String getClientInfo(String a0) throws SQLException {
        return delegate.getClientInfo(a0);
    }

    public Properties getClientInfo() throws SQLException {
        return delegate.getClientInfo();
    }

    public Array createArrayOf(String a0, Object[] a1) throws SQLException {
        return delegate.createArrayOf(a0, a1);
    }

    public Struct createStruct(String a0, Object[] a1) throws SQLException {
        return delegate.createStruct(a0, a1);
    }

    public void setSchema(String a0) throws SQLException {
        delegate.setSchema(a0);
    }

    public String getSchema() throws SQLException {
        return delegate.getSchema();
    }

    public void abort(Executor a0) throws SQLException {
        delegate.abort(a0);
    }

    public void setNetworkTimeout(Executor a0, int a1) throws SQLException {
        delegate.setNetworkTimeout(a0, a1);
    }

    public int getNetworkTimeout() throws SQLException {
        return delegate.getNetworkTimeout();
    }
}
