/*
 * Wraps one JDBC connection for a TXContext and decides when it really ends. Users get it through
 * incRef and give it back through close; when the count falls to zero its statement resources are
 * closed, and outside a transaction the context's tryCloseOutTXConnection is asked to finish it.
 * realClose sets callClosed, after which every close is a no-op. Statements made through it are
 * tracked so realClose and closeStatements can shut them. All other Connection calls pass straight
 * to the wrapped connection. For XDB it also lends extra connections from the
 * ParallelConnectionSupplier and closes them together with itself.
 */
package kd.bos.db.tx;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.datasource.DBConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.ext.ExtContext;

/**
 * A pooled connection as a transaction context hands it out: it counts the users holding it
 * (incRef on each hand-out, close on each release), remembers the SQL written on it, and keeps the
 * statements and statement resources (temp tables) opened through it. Outside a transaction the
 * last release commits what is pending and gives the connection back to its pool; inside one, the
 * transaction's end does (realClose). For XDB it is the main connection and opens further ones for
 * parallel reads.
 */
public class DelegateConnection implements Connection, ParallelConnectionHolder, AutoCloseable {
    private static final Log log = LogFactory.getLog(DelegateConnection.class);
    private static final AtomicLong idseq = new AtomicLong();
    /**
     * Caps writeSqlList at 64 entries: later writes still set writed, but their SQL text is not
     * kept, which bounds memory on long transactions.
     */
    private static final int MAX_WRITE_SQL = 64;

    /**
     * Drawn from a process-wide sequence starting at 1 and shown in toString to tell connections
     * apart in logs.
     */
    private final long id = idseq.incrementAndGet();
    private final TXContext ctx;
    private final Connection con;
    private final String routeKey;
    private final boolean readOnly;
    private final DBConfig dbConfig;
    /**
     * Source of the extra connections requireConnection lends to XDB.
     */
    private final ParallelConnectionSupplier pcs;
    private final DBType dbType;
    private final long createTime = System.currentTimeMillis();

    /**
     * Guarded by this: incRef raises it for each hand-out and close lowers it for each release.
     */
    private int refCount;
    /**
     * Once true, close and realClose return at once and isClosed reports true.
     */
    private boolean callClosed;
    private boolean writed;
    private final List<String> writeSqlList = new ArrayList<>(4);
    /**
     * Copy-on-write, so track's pruning and closeStatements' loop do not fail when statements are
     * added concurrently.
     */
    private final List<Statement> statements = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this; closeStmtResources empties it under that lock.
     */
    private final List<AutoCloseable> stmtResources = new ArrayList<>(1);
    private final List<Connection> parallelConnections = new CopyOnWriteArrayList<>();

    DelegateConnection(TXContext ctx, Connection con, String routeKey, boolean readOnly, DBConfig dbConfig,
            ParallelConnectionSupplier pcs) {
        this.ctx = ctx;
        this.con = con;
        this.routeKey = routeKey;
        this.readOnly = readOnly;
        this.dbConfig = dbConfig;
        this.pcs = pcs;
        // The config's type name is lower-cased and looked up in XDB's DBType, so a name such as
        // SQLSERVER becomes DBType.sqlserver; a name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        this.dbType = DBType.valueOf(dbConfig.getDBType().name().toLowerCase());
    }

    public long id() {
        return id;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public DBConfig getDBConfig() {
        return dbConfig;
    }

    @Override
    public DBType getDBType() {
        return dbType;
    }

    public boolean currentIsUseForReadOnly() {
        // The flag given at construction, not the driver's setting; setReadOnly does not change
        // it.
        return readOnly;
    }

    public boolean inTX() {
        // Reads the context's current state, not the state when this connection was created.
        return ctx.isInTX();
    }

    public Propagation getTXPropagation() {
        return ctx.propagation();
    }

    public String getSimpleURL() throws SQLException {
        // Fetches the metadata from the driver on every call.
        return con.getMetaData().getURL();
    }

    synchronized void incRef() {
        // Synchronized with the decrement in close, so concurrent hand-outs and releases do not
        // lose counts.
        refCount++;
    }

    public boolean isWrited() {
        return writed;
    }

    /**
     * Marks the connection written; the SQL is kept (the first ones) for error messages.
     */
    public synchronized void addWrited(String sql) {
        writed = true;
        // Once 64 statements are stored, a 65th write sets writed but its SQL is dropped.
        if (writeSqlList.size() < MAX_WRITE_SQL) {
            writeSqlList.add(sql);
        }
    }

    public synchronized List<String> getWriteSqlList() {
        // Returns a copy taken under the lock, so callers cannot change the kept list or see it
        // mid-update.
        return new ArrayList<>(writeSqlList);
    }

    /**
     * A resource (such as a temp table) the statements on this connection use; closed when the
     * last user releases the connection.
     */
    public synchronized void __addStmtResource(AutoCloseable resource) {
        stmtResources.add(resource);
    }

    public void __setAutoCommit(boolean autoCommit) throws SQLException {
        con.setAutoCommit(autoCommit);
    }

    boolean hasCallClosed() {
        // Tells the context whether realClose has already run.
        return callClosed;
    }

    @Override
    public void close() throws SQLException {
        // A plain close asks for no rollback.
        close(false);
    }

    /**
     * Releases one use. When none is left the statement resources are closed, and outside a
     * transaction the connection is ended (pending writes committed, or rolled back when asked)
     * and given back to its pool.
     */
    public void close(boolean shouldRollback) throws SQLException {
        boolean last;
        synchronized (this) {
            // After realClose, releases are ignored, so a late close neither lowers the count nor
            // reaches the context again.
            if (callClosed) {
                return;
            }
            // Decremented and tested under the lock: handed out twice, the first close leaves 1
            // and returns, and the second reaches 0 and finishes the connection.
            last = --refCount <= 0;
        }
        if (last) {
            // Resources are closed on every last release, inside or outside a transaction; inside
            // one the connection itself stays open for the context to end.
            closeStmtResources();
            if (!ctx.isInTX()) {
                ctx.tryCloseOutTXConnection(this, shouldRollback, false);
            }
        }
    }

    /**
     * Closes the statements, resources and parallel connections and gives the connection back to
     * its pool; runs once.
     */
    public void realClose() throws SQLException {
        synchronized (this) {
            if (callClosed) {
                return;
            }
            // Set under the lock before anything is closed, so a repeated or concurrent realClose
            // returns at once and close ignores later releases.
            callClosed = true;
        }
        try {
            closeStmtResources();
            closeStatements();
            for (Connection c : parallelConnections) {
                closeQuietly(c);
            }
            parallelConnections.clear();
        } finally {
            // Closed in finally, so an unexpected runtime error while closing the rest still
            // closes the wrapped connection.
            con.close();
        }
    }

    /**
     * Package-visible so ConnectionOptimizer can shut open statements before a SQL Server commit
     * or rollback; each failure is logged and the loop goes on, and the list is cleared even when
     * some closes failed.
     */
    void closeStatements() {
        for (Statement stmt : statements) {
            try {
                stmt.close();
            } catch (SQLException e) {
                log.warn("close statement failed: " + e.getMessage());
            }
        }
        statements.clear();
    }

    private void closeStmtResources() {
        List<AutoCloseable> list;
        synchronized (this) {
            if (stmtResources.isEmpty()) {
                return;
            }
            // Copied and cleared under the lock but closed outside it, so each resource is closed
            // once even when close and realClose race, and a resource's close does not run while
            // this lock is held.
            list = new ArrayList<>(stmtResources);
            stmtResources.clear();
        }
        // Closed in reverse order of adding: with resources A then B, B is closed first, then A.
        Collections.reverse(list);
        for (AutoCloseable c : list) {
            try {
                c.close();
            } catch (Exception e) {
                log.warn("close statement resource " + c + " failed: " + e.getMessage(), e);
            }
        }
    }

    private static void closeQuietly(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
            log.warn("close parallel connection failed: " + e.getMessage());
        }
    }

    private <T extends Statement> T track(T stmt) {
        // Statements that are already closed, or whose isClosed throws, are dropped first, so the
        // list holds only open statements and does not grow with every statement made on a
        // long-lived connection.
        statements.removeIf(s -> {
            try {
                return s.isClosed();
            } catch (SQLException e) {
                return true;
            }
        });
        statements.add(stmt);
        return stmt;
    }

    @Override
    public boolean isClosed() throws SQLException {
        // True as soon as realClose has started, even before the wrapped connection has finished
        // closing.
        return callClosed || con.isClosed();
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        __setAutoCommit(autoCommit);
    }

    @Override
    public Statement createStatement() throws SQLException {
        // Every statement factory here goes through track, so realClose can close whatever users
        // left open.
        return track(con.createStatement());
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return track(con.createStatement(resultSetType, resultSetConcurrency));
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return track(con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return track(con.prepareStatement(sql));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return track(con.prepareStatement(sql, resultSetType, resultSetConcurrency));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return track(con.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return track(con.prepareStatement(sql, autoGeneratedKeys));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return track(con.prepareStatement(sql, columnIndexes));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return track(con.prepareStatement(sql, columnNames));
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return track(con.prepareCall(sql));
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return track(con.prepareCall(sql, resultSetType, resultSetConcurrency));
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return track(con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Asking for Connection, ParallelConnectionHolder or this class returns this wrapper; only
        // other types reach the driver's connection.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        return con.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || con.isWrapperFor(iface);
    }

    // region ParallelConnectionHolder

    /**
     * XDB's connection for a SQL: this one, or, for a read that may run beside it and reads nothing
     * this transaction wrote, a further connection to the same database.
     */
    @Override
    public Connection requireConnection(boolean forManager, boolean canUseNoneMainConnection, String querySQL)
            throws SQLException {
        // The main connection is used for manager work, when the caller allows no other, or when
        // the SQL reads something written in this transaction, since another connection is a
        // separate session and would not see those uncommitted writes.
        if (forManager || !canUseNoneMainConnection || ExtContext.writtenInTX(querySQL)) {
            return this;
        }
        // Each call takes a new connection from pcs, kept in parallelConnections until
        // closeConnection or realClose closes it.
        Connection c = pcs.get();
        parallelConnections.add(c);
        return c;
    }

    /**
     * A parallel connection stays open (its results may still be read) until XDB closes it or
     * this connection ends.
     */
    @Override
    public void releaseForSharing(Connection c) {
        // nothing to do
    }

    @Override
    public void closeConnection(Connection c, boolean rollback) throws SQLException {
        // The main connection is never closed here, and removal from the list first means each
        // lent connection is closed at most once by this method.
        if (c != this && parallelConnections.remove(c)) {
            c.close();
        }
    }

    @Override
    public int getHoldingConnections() {
        // The main connection plus the open lent ones: with two lent and not yet closed the result
        // is 3.
        return 1 + parallelConnections.size();
    }

    @Override
    public boolean isMainConnection(Connection c) {
        // Identity test: only this wrapper counts as main, not the raw connection it wraps.
        return c == this;
    }

    // endregion

    @Override
    public String toString() {
        // age is the milliseconds since this wrapper was constructed.
        return "DelegateConnection#" + id + "{route=" + routeKey + ", readOnly=" + readOnly + ", writed=" + writed
                + ", refCount=" + refCount + ", closed=" + callClosed + ", age=" + (System.currentTimeMillis() - createTime)
                + "ms, tx=" + ctx.id() + ", propagation=" + ctx.propagation() + ", config=" + dbConfig + '}';
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        con.abort(executor);
    }

    @Override
    public void clearWarnings() throws SQLException {
        con.clearWarnings();
    }

    @Override
    public void commit() throws SQLException {
        // Goes straight to the wrapped connection and does not touch refCount, writed or the
        // tracked statements; rollback does the same.
        con.commit();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return con.createArrayOf(typeName, elements);
    }

    @Override
    public Blob createBlob() throws SQLException {
        return con.createBlob();
    }

    @Override
    public Clob createClob() throws SQLException {
        return con.createClob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return con.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return con.createSQLXML();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return con.createStruct(typeName, attributes);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return con.getAutoCommit();
    }

    @Override
    public String getCatalog() throws SQLException {
        return con.getCatalog();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return con.getClientInfo();
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return con.getClientInfo(name);
    }

    @Override
    public int getHoldability() throws SQLException {
        return con.getHoldability();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return con.getMetaData();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return con.getNetworkTimeout();
    }

    @Override
    public String getSchema() throws SQLException {
        return con.getSchema();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return con.getTransactionIsolation();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return con.getTypeMap();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return con.getWarnings();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        // Asks the driver, unlike currentIsUseForReadOnly, which keeps the flag given at
        // construction.
        return con.isReadOnly();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return con.isValid(timeout);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return con.nativeSQL(sql);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        con.releaseSavepoint(savepoint);
    }

    @Override
    public void rollback() throws SQLException {
        con.rollback();
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        con.rollback(savepoint);
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        con.setCatalog(catalog);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        con.setClientInfo(properties);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        con.setClientInfo(name, value);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        con.setHoldability(holdability);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        con.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        con.setReadOnly(readOnly);
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return con.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return con.setSavepoint(name);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        con.setSchema(schema);
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        con.setTransactionIsolation(level);
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        con.setTypeMap(map);
    }

}
