package kd.bos.ksql.shell;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;

/**
 * What a result set of a KD statement unwraps to ({@code rs.unwrap(KDResultSetUnwrapper.class)}):
 * the driver's own result set behind the pools and wrappers.
 */
public final class KDResultSetUnwrapper {

    private final ResultSet internal;

    private KDResultSetUnwrapper(ResultSet internal) {
        this.internal = internal;
    }

    public KDResultSetUnwrapper get() {
        return this;
    }

    public ResultSet getInternalResultSet() {
        return internal;
    }

    /**
     * The driver's result set, answering unwrap(KDResultSetUnwrapper.class); all else goes to it.
     */
    static ResultSet wrap(ResultSet rs) {
        return (ResultSet) Proxy.newProxyInstance(KDResultSetUnwrapper.class.getClassLoader(), new Class<?>[]{ResultSet.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (args != null && args.length == 1 && args[0] == KDResultSetUnwrapper.class) {
                        if ("unwrap".equals(name)) {
                            return new KDResultSetUnwrapper(rs);
                        }
                        if ("isWrapperFor".equals(name)) {
                            return true;
                        }
                    }
                    try {
                        return method.invoke(rs, args);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                });
    }
}
