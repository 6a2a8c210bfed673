/*
 * Ends a session in two places, the server-side map and the browser's cookie, and then redirects
 * to the login page next to the logout URL.
 */
package kd.bos.monitor.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * Ends the request's monitor session and sends it to the login page.
 */
public class LoginOutHandler implements HttpHandler {
    public static final LoginOutHandler instance = new LoginOutHandler();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        LoginHandler.logout(exchange);
        // An empty value with Max-Age=0 makes the browser delete its session cookie.
        exchange.getResponseHeaders().add("Set-Cookie", LoginHandler.SESSION_COOKIE + "=; Path=/; Max-Age=0");
        String path = exchange.getRequestURI().getPath();
        // Keeps the path up to its last '/', so "/monitor/logout" redirects to
        // "/monitor/verifyCode/index.html".
        AbstractHttpHandler.sendRedirect(exchange, path.substring(0, path.lastIndexOf('/')) + "/verifyCode/index.html");
    }
}
