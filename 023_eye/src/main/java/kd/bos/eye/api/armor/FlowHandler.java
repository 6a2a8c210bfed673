package kd.bos.eye.api.armor;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The flow-control rules: this node's settings whose names start with armor.flow or circuitbreaker.
 */
public class FlowHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        writeSettings(exchange, "armor.flow", "circuitbreaker");
    }
}
