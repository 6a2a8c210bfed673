package kd.bos.eye.api.armor;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The degrade rules: this node's settings whose names start with armor.degrade or circuitbreaker.
 */
public class DegradeHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        writeSettings(exchange, "armor.degrade", "circuitbreaker");
    }
}
