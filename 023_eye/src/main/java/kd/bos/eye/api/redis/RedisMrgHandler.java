package kd.bos.eye.api.redis;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The eye's page of the Redis servers' info: the monitor's page behind the eye's login.
 */
public class RedisMrgHandler extends kd.bos.monitor.redis.RedisMrgHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (AbstractHttpHandler.checkLogin(exchange)) {
            handle0(exchange);
        }
    }
}
