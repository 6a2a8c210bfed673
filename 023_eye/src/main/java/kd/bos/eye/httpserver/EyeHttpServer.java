package kd.bos.eye.httpserver;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import kd.bos.monitor.httpserver.MonitorHttpServer;

/**
 * The eye's own HTTP server on a port (EYE_HTTP_PORT), with the same path rules as the monitor's.
 */
public class EyeHttpServer {
    private final MonitorHttpServer server;

    public EyeHttpServer(int port) throws IOException {
        server = new MonitorHttpServer(port);
    }

    public void addHandler(String context, HttpHandler handler) {
        server.addHandler(context, handler);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public int getPort() {
        return server.getPort();
    }
}
