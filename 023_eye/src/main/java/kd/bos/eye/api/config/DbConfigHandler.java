package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The DB settings: this node's settings whose names start with db. or datasource..
 */
public class DbConfigHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        writeSettings(exchange, "db.", "datasource.");
    }
}
