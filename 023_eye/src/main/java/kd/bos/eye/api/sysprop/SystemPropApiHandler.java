package kd.bos.eye.api.sysprop;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The eye's page of this node's system properties: the monitor's page behind the eye's login.
 */
public class SystemPropApiHandler extends kd.bos.monitor.sysprop.SystemPropHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (AbstractHttpHandler.checkLogin(exchange)) {
            handle0(exchange);
        }
    }
}
