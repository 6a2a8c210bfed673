package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The monitor's own HTTP server (the JDK's), on the node's monitor port. Paths are prefixes; a
 * servlet-style "/x/*" is taken as "/x/", and adding a path again replaces its handler.
 */
public class MonitorHttpServer {
    private final HttpServer server;
    private final ExecutorService executor;

    public MonitorHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newFixedThreadPool(Integer.getInteger("monitor.http.threads", 8), r -> {
            Thread t = new Thread(r, "monitor-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
    }

    public synchronized void addHandler(String context, HttpHandler handler) {
        if (handler == null) {
            return;
        }
        String path = context.endsWith("/*") ? context.substring(0, context.length() - 1) : context;
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException e) {
            // not there yet
        }
        server.createContext(path, handler);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }
}
