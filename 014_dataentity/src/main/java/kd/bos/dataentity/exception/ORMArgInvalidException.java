package kd.bos.dataentity.exception;

/**
 * An argument the entity model was given is not valid.
 */
public class ORMArgInvalidException extends OrmException {
    private static final long serialVersionUID = 1L;

    public ORMArgInvalidException(String code, String message) {
        super(code, message);
    }
}
