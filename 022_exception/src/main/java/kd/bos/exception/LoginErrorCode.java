/*
 * Defines login error codes as public static constants, built by two private helpers that prefix
 * "login." to the code name. The two-argument helper passes its message to the ErrorCode
 * constructor. The four-argument helper passes a project, a resource key and a default description
 * to ErrorCode.of.
 */
package kd.bos.exception;

public class LoginErrorCode {


    private static final String LOGIN_ERROR_CODE_PREFIX = "login.";


    private static final ErrorCode loginErr(String errorCode, String message) {
        return new ErrorCode(LOGIN_ERROR_CODE_PREFIX + errorCode, message);
    }

    private static ErrorCode loginErr(String errorCode, String project, String key, String desc) {
        return ErrorCode.of(LOGIN_ERROR_CODE_PREFIX + errorCode, project, key, desc);
    }

    private LoginErrorCode() { }

    public static final ErrorCode systemError =
            loginErr("systemError", "bos-exception", "LoginErrorCode_0", "系统内部异常。");

    public static final ErrorCode loginPluginNotFound =
            loginErr("loginPluginNotFound", "bos-exception", "LoginErrorCode_1", "未发现登录插件: %s");

    /**
     * The code name differs from the field name, so the full code string is
     * login.loginConfigKeyMissing.
     */
    public static final ErrorCode loginConfigMissingKey =
            loginErr("loginConfigKeyMissing", "bos-exception", "LoginErrorCode_2", "配置中心未配置对应Key: %s");

    public static final ErrorCode loginConfigWrongValue =
            loginErr("loginConfigWrongValue", "bos-exception", "LoginErrorCode_3", "配置中心对应Key-Value错误: %s");

    /**
     * These three use a bare %s as the whole message, with no project or key, so all of their text
     * comes from the format argument.
     */
    public static final ErrorCode loginMCServerFailed =
            loginErr("loginMCServerFailed",  "%s");
    public static final ErrorCode loginBizException =
            loginErr("loginBizException",  "%s");
    public static final ErrorCode loginWrongAccountException =
            loginErr("loginWrongAccountException",  "%s");

}
