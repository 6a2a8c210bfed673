package kd.bos.exception;

/**
 * The platform's unchecked exception: an {@link ErrorCode} whose message is formatted with the
 * arguments given (String.format, so "%s" placeholders take them in order).
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        super(message);
        this.errorCode = null;
        this.args = new Object[0];
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    /**
     * The code's message with the arguments put in. A message without placeholders, or arguments
     * that do not fit it, gives the message followed by the arguments.
     */
    private static String format(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return null;
        }
        String message = errorCode.getMessage();
        if (args == null || args.length == 0 || message == null) {
            return message;
        }
        if (message.contains("%")) {
            try {
                return String.format(message, args);
            } catch (RuntimeException e) {
                // falls through to the plain form below
            }
        }
        StringBuilder sb = new StringBuilder(message);
        for (Object arg : args) {
            if (!(arg instanceof Throwable)) {
                sb.append(' ').append(arg);
            }
        }
        return sb.toString();
    }
}
