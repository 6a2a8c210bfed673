/*
 * Holds the four values, set once in the constructor and never changed, since there are no
 * setters. isComplete is true only when none of them is null or empty, so an empty token makes it
 * false.
 */
package kd.bos.eye.api.thirdauth;

import kd.bos.util.StringUtils;

/**
 * A third party's login: user, role, source (which names the token check) and token.
 */
public class AuthRequestInfo {
    private final String user;
    private final String role;
    private final String source;
    private final String token;

    public AuthRequestInfo(String user, String role, String source, String token) {
        this.user = user;
        this.role = role;
        this.source = source;
        this.token = token;
    }

    public boolean isComplete() {
        return StringUtils.isNotEmpty(user) && StringUtils.isNotEmpty(role) && StringUtils.isNotEmpty(source)
                && StringUtils.isNotEmpty(token);
    }

    public String getUser() {
        return user;
    }

    public String getRole() {
        return role;
    }

    public String getSource() {
        return source;
    }

    public String getToken() {
        return token;
    }
}
