/*
 * Converts SQLExceptions into KDExceptions, or rethrows them, and decides whether the driver's
 * message is exposed. Every method consults isShowSqlError. When it is true, the original
 * exception is kept as the cause and its message is reused. When it is false, only the error code
 * and the fixed text "sql exception" remain.
 */
package kd.bos.exception;

import java.sql.SQLException;

public class SecureExceptionUtil {

    public static void rethrowSQLException(SQLException e) throws SQLException {
        if (isShowSqlError()) {
            throw e;
        }
        throw new KDException(BosErrorCode.sQL, "sql exception");
    }

    public static KDException wrapSQLException(SQLException e) {
        if (isShowSqlError()) {
            return new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
        return new KDException(BosErrorCode.sQL, "sql exception");
    }

    /**
     * Works like the one-argument form, but uses the caller's error code instead of
     * BosErrorCode.sQL.
     */
    public static KDException wrapSQLException(ErrorCode errorCode,SQLException e) {
        if (isShowSqlError()) {
            return new KDException(e, errorCode, e.getMessage());
        }
        return new KDException(errorCode, "sql exception");
    }

    public static KDException wrapSQLTimeoutException(SQLException e) {
        if (isShowSqlError()) {
            return new KDException(e, BosErrorCode.sQLRWTimeOut, e.getMessage());
        }
        return new KDException(BosErrorCode.sQLRWTimeOut, "sql exception");
    }

    public static KDException wrapDuplicateKeyException(SQLException e) {
        if (isShowSqlError()) {
            return new KDException(e, BosErrorCode.sQLDuplicateKey, e.getMessage());
        }
        return new KDException(BosErrorCode.sQLDuplicateKey, "sql exception");
    }


    public static boolean isShowSqlError() {
        // Reads sql.exception.showflag on every call, so changes take effect at once. An unset
        // property means true, and any value other than a case-insensitive "true" hides details.
        return Boolean.parseBoolean(System.getProperty("sql.exception.showflag", "true"));
    }

}
