package kd.bos.eye.api.mq.rabbit.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The eye's page of RabbitMQ queues: the monitor's page behind the eye's login.
 */
public class RabbitmqMgrHandler extends kd.bos.monitor.mq.rabbit.handler.RabbitmqMgrHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (AbstractHttpHandler.checkLogin(exchange)) {
            handle0(exchange);
        }
    }
}
