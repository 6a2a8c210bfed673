package kd.bos.eye.api.speedtest;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The eye's page of speed tests of DB, Redis and MQ: the monitor's page behind the eye's login.
 */
public class SpeedTestApiHandler extends kd.bos.monitor.testspeed.SpeedTestHandler {

    public SpeedTestApiHandler() {
        super("/eye/speedtest");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (AbstractHttpHandler.checkLogin(exchange)) {
            handle0(exchange);
        }
    }
}
