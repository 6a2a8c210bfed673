package kd.bos.eye.api.log;

/**
 * An error of the eye's log query (its Elasticsearch connection settings).
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause) {
        super(cause);
    }
}
