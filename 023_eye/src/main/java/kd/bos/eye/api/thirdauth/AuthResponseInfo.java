/*
 * Plain bean of two strings, code and message, each read and written unchanged; neither is checked
 * or given a default.
 */
package kd.bos.eye.api.thirdauth;

/**
 * The third-party login's answer on error.
 */
public class AuthResponseInfo {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
