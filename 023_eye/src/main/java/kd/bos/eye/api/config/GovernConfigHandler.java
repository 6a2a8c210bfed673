package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The governance settings: this node's settings whose names start with apm.gov or gov. or trace..
 */
public class GovernConfigHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        writeSettings(exchange, "apm.gov", "gov.", "trace.");
    }
}
