package kd.bos.eye.api.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The eye's page of thread dumps of this node: the monitor's page behind the eye's login.
 */
public class ThreadDumpApiHandler extends kd.bos.monitor.thread.ThreadDumpHandler {

    public ThreadDumpApiHandler() {
        super("/eye/threaddump");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (AbstractHttpHandler.checkLogin(exchange)) {
            handle0(exchange);
        }
    }
}
