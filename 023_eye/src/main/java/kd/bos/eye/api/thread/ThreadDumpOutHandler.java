package kd.bos.eye.api.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The eye's page of this node's thread dump as text: the monitor's page behind the eye's login.
 */
public class ThreadDumpOutHandler extends kd.bos.monitor.thread.ThreadDumpHandler {

    public ThreadDumpOutHandler() {
        super("/eye/printThreadDump");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (AbstractHttpHandler.checkLogin(exchange)) {
            handle0(exchange);
        }
    }
}
