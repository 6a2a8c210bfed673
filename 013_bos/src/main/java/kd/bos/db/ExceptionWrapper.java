/*
 * Builds a pair of exceptions from one failed statement. The one for the log carries the database
 * message, the SQL, and, when the flags ask, the parameters and connection; the one to rethrow is
 * cut to the configured mode. A caller fills a Builder with the cause and its context, calls
 * build, and reads getLogCause and getRethrowCause from the result, both of which use an error
 * code picked from the cause's type.
 */
package kd.bos.db;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLTimeoutException;
import java.util.Arrays;

import kd.bos.db.tx.DelegateConnection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Turns a failure of a statement into what is logged (always the full story: SQL, parameters when
 * asked, the connection when asked) and what is thrown, which shows as much as the
 * {@link ShowExceptionMode} allows. Failures that are not SQL errors are thrown as they are.
 */
final class ExceptionWrapper {

    /**
     * How much of a failed statement the thrown exception shows: SAFE no SQL at all, STRICT the
     * SQL and the database's message, DEBUG also the parameters and the connection.
     */
    enum ShowExceptionMode {
        SAFE, STRICT, DEBUG
    }

    /**
     * Always a KDException that wraps the original cause, with the full log text.
     */
    private final Throwable logCause;
    /**
     * The cause itself for a failure that is not an SQL error, otherwise a new KDException.
     */
    private final Throwable rethrowCause;

    private ExceptionWrapper(Throwable logCause, Throwable rethrowCause) {
        this.logCause = logCause;
        this.rethrowCause = rethrowCause;
    }

    static Builder newBuilder() {
        return new Builder();
    }

    Throwable getLogCause() {
        return logCause;
    }

    Throwable getRethrowCause() {
        return rethrowCause;
    }

    static final class Builder {
        private Throwable cause;
        private DelegateConnection conn;
        private String sql;
        private Object[] params;
        private boolean errorLogWithConnection;
        private boolean throwWithConnectionLifeCycle;
        private boolean logWithParameter;
        /**
         * STRICT unless set, so a builder that never sets a mode still shows the SQL.
         */
        private ShowExceptionMode showExceptionMode = ShowExceptionMode.STRICT;

        Builder setCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        Builder setConn(DelegateConnection conn) {
            this.conn = conn;
            return this;
        }

        Builder setSql(String sql) {
            this.sql = sql;
            return this;
        }

        Builder setParams(Object[] params) {
            this.params = params;
            return this;
        }

        Builder setErrorLogWithConnection(boolean errorLogWithConnection) {
            this.errorLogWithConnection = errorLogWithConnection;
            return this;
        }

        Builder setThrowWithConnectionLifeCycle(boolean throwWithConnectionLifeCycle) {
            this.throwWithConnectionLifeCycle = throwWithConnectionLifeCycle;
            return this;
        }

        Builder setLogWithParameter(boolean logWithParameter) {
            this.logWithParameter = logWithParameter;
            return this;
        }

        Builder setShowExceptionMode(ShowExceptionMode showExceptionMode) {
            this.showExceptionMode = showExceptionMode;
            return this;
        }

        ExceptionWrapper build() {
            // The cause must be set before build, since its message is read here at once.
            String dbMessage = cause.getMessage();
            StringBuilder log = new StringBuilder(256).append(dbMessage).append("\r\nsql: ").append(sql);
            // Parameters reach the log only when logWithParameter is on; Arrays.deepToString
            // prints nested arrays by their content.
            if (logWithParameter && params != null) {
                log.append("\r\nparameters: ").append(Arrays.deepToString(params));
            }
            if (errorLogWithConnection && conn != null) {
                log.append("\r\nconnection: ").append(conn);
            }
            KDException logCause = new KDException(cause, errorCode(), log.toString());
            // A failure that is not an SQL error keeps its own type and message when rethrown;
            // only the log copy is wrapped.
            if (!(cause instanceof SQLException)) {
                return new ExceptionWrapper(logCause, cause);
            }
            StringBuilder msg = new StringBuilder(256);
            switch (showExceptionMode) {
                case SAFE:
                    // SAFE drops the cause as well as the message, so nothing of the database
                    // error reaches the caller.
                    return new ExceptionWrapper(logCause, new KDException(errorCode(), "sql exception"));
                // DEBUG shows the parameters and the connection whenever they are present,
                // whatever the log and lifecycle flags say.
                case DEBUG:
                    msg.append(dbMessage).append("\r\nsql: ").append(sql);
                    if (params != null) {
                        msg.append("\r\nparameters: ").append(Arrays.deepToString(params));
                    }
                    if (conn != null) {
                        msg.append("\r\nconnection: ").append(conn);
                    }
                    break;
                // STRICT, the default case, adds the connection only when
                // throwWithConnectionLifeCycle is on.
                default:
                    msg.append(dbMessage).append("\r\nsql: ").append(sql);
                    if (throwWithConnectionLifeCycle && conn != null) {
                        msg.append("\r\nconnection: ").append(conn);
                    }
            }
            return new ExceptionWrapper(logCause, new KDException(cause, errorCode(), msg.toString()));
        }

        /**
         * SQLTimeoutException maps to the timeout code and
         * SQLIntegrityConstraintViolationException to the duplicate key code; any other cause, SQL
         * or not, gets the general SQL code.
         */
        private ErrorCode errorCode() {
            if (cause instanceof SQLTimeoutException) {
                return BosErrorCode.sQLRWTimeOut;
            }
            if (cause instanceof SQLIntegrityConstraintViolationException) {
                return BosErrorCode.sQLDuplicateKey;
            }
            return BosErrorCode.sQL;
        }
    }
}
