/*
 * Acts as the invocation handler behind every statement proxy that KDConnection hands out. Each
 * call is routed by method name. getConnection, and unwrap or isWrapperFor for an interface the
 * proxy implements, are answered by the proxy itself. A String first argument of execute* or
 * addBatch is translated and written back into the argument array. Only execute* calls are traced.
 * Every call ends in call(), which wraps any ResultSet that is returned.
 */
package kd.bos.ksql.shell;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Statement;

import kd.bos.trace.instrument.jdbc.JdbcTrace;

/**
 * The statements of a KDConnection: the SQL given to execute, executeQuery, executeUpdate,
 * executeLargeUpdate and addBatch is translated from KSQL first; each execution is traced
 * (JdbcTrace: span, timer, slow-SQL log); getConnection answers the KDConnection; result sets answer
 * unwrap(KDResultSetUnwrapper.class). Everything else goes to the driver's statement.
 */
final class KDStatementHandler implements InvocationHandler {
    private final KDConnection con;
    private final Statement stmt;
    /**
     * Holds the translated SQL of a prepared or callable statement, or null for one made by
     * createStatement.
     */
    private final String preparedSQL;

    private KDStatementHandler(KDConnection con, Statement stmt, String preparedSQL) {
        this.con = con;
        this.stmt = stmt;
        this.preparedSQL = preparedSQL;
    }

    static <T extends Statement> T wrap(Class<T> iface, KDConnection con, T stmt, String preparedSQL) {
        // The proxy implements only iface, so callers can cast it to that interface but not to the
        // driver's statement class.
        return iface.cast(Proxy.newProxyInstance(KDStatementHandler.class.getClassLoader(), new Class<?>[] { iface },
                new KDStatementHandler(con, stmt, preparedSQL)));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if ("getConnection".equals(name)) {
            return con;
        }
        // Handled before anything else, so that unwrap to an interface the proxy implements
        // returns the proxy and not the driver's statement.
        if ("unwrap".equals(name) && ((Class<?>) args[0]).isInstance(proxy)) {
            return proxy;
        }
        if ("isWrapperFor".equals(name) && ((Class<?>) args[0]).isInstance(proxy)) {
            return true;
        }
        boolean hasSQL = args != null && args.length > 0 && args[0] instanceof String;
        if (hasSQL && (name.startsWith("execute") || "addBatch".equals(name))) {
            // args[0] is replaced before the traced SQL is chosen below, so tracing sees the
            // database SQL, not the KSQL.
            args[0] = con.translate((String) args[0]);
        }
        if (!name.startsWith("execute")) {
            return call(method, args);
        }
        // Calls that pass no SQL, such as executeBatch or a prepared execute(), fall back to
        // preparedSQL; for a plain statement that value is null.
        String sql = hasSQL ? (String) args[0] : preparedSQL;
        JdbcTrace.executeBefore(sql, name);
        Throwable error = null;
        try {
            return call(method, args);
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            // Runs on success (with error null) and on failure, so every executeBefore has a
            // matching executeAfter.
            JdbcTrace.executeAfter(sql, error, con);
        }
    }

    private Object call(Method method, Object[] args) throws Throwable {
        try {
            Object ret = method.invoke(stmt, args);
            // Any call that returns a ResultSet is wrapped, including getResultSet and
            // getGeneratedKeys, not only executeQuery.
            return ret instanceof ResultSet ? KDResultSetUnwrapper.wrap((ResultSet) ret) : ret;
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
