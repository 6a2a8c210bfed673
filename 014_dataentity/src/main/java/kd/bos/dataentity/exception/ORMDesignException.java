package kd.bos.dataentity.exception;

/**
 * An entity type, property or mapping is built wrongly.
 */
public class ORMDesignException extends OrmException {
    private static final long serialVersionUID = 1L;

    public ORMDesignException(String code, String message) {
        super(code, message);
    }
}
