/*
 * Plain bean for the login form's three string fields, each read and written unchanged by its
 * getter and setter. It extends ApiRequest and adds no checks, so a field the request lacks simply
 * reads null.
 */
package kd.bos.eye.api.login;

import kd.bos.eye.util.ApiRequest;

/**
 * The login form: user name, RSA-encrypted password and the verify code's login id.
 */
public class UserRequeset extends ApiRequest {
    private String username;
    private String password;
    private String loginId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }
}
