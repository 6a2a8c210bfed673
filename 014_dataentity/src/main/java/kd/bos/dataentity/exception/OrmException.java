package kd.bos.dataentity.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * An error of the entity model (ORM): a code and its message.
 */
public class OrmException extends KDException {
    private static final long serialVersionUID = -2960325385378797375L;

    public OrmException() {
        super((String) null);
    }

    public OrmException(String code, String message) {
        this(code, message, null);
    }

    public OrmException(String code, String message, RuntimeException inner) {
        super(inner, new ErrorCode(code, message));
    }
}
