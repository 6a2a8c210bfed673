package kd.bos.db.pktemptable.exception;

/**
 * A PK temp table can not be had or used.
 */
public class PKTempTableException extends RuntimeException {
    private static final long serialVersionUID = -1489047120372412318L;

    public PKTempTableException(String message) {
        super(message);
    }

    public PKTempTableException(String message, Throwable cause) {
        super(message, cause);
    }
}
