package kd.bos.exception;

import java.io.Serializable;

import kd.bos.bundle.Resources;

/**
 * An error code and its message text. A code made by {@link #of} also names the resource entry
 * (project and key) that localizes the text; the text given is the fallback.
 */
public class ErrorCode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String code;
    private final String message;
    private String project;
    private String key;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public static ErrorCode of(String code, String project, String key, String desc) {
        ErrorCode errorCode = new ErrorCode(code, desc);
        errorCode.project = project;
        errorCode.key = key;
        return errorCode;
    }

    public String getCode() {
        return code;
    }

    /**
     * The localized text when a resource entry holds one, else the text given.
     */
    public String getMessage() {
        if (project == null || key == null) {
            return message;
        }
        return Resources.get(project, key, message);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ErrorCode && code != null && code.equals(((ErrorCode) obj).code);
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }

    @Override
    public String toString() {
        return code;
    }
}
