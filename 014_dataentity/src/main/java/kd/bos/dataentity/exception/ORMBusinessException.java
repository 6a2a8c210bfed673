package kd.bos.dataentity.exception;

/**
 * An operation the entity model does not allow on this object.
 */
public class ORMBusinessException extends OrmException {
    private static final long serialVersionUID = 1L;

    public ORMBusinessException(String code, String message) {
        super(code, message);
    }
}
