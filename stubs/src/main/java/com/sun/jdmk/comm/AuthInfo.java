// Stands in for com.sun.jdmk.comm.AuthInfo of Sun's JDMK (the JMX HTML adaptor), which is not served.
package com.sun.jdmk.comm;

/**
 * A login of the HTML adaptor: user and password.
 */
public class AuthInfo {
    private final String login;
    private final String password;

    public AuthInfo(String login, String password) {
        this.login = login;
        this.password = password;
    }

    String getLogin() {
        return login;
    }

    String getPassword() {
        return password;
    }
}
