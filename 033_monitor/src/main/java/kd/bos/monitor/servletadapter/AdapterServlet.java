/*
 * Lets a servlet container drive an HttpHandler by wrapping each request and response pair in a
 * ServletExchangeImpl and passing it to the handler given at construction.
 */
package kd.bos.monitor.servletadapter;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a monitor HttpHandler in a servlet container (Jetty, Tomcat) through ServletExchangeImpl.
 */
public class AdapterServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private final transient HttpHandler handler;

    public AdapterServlet(HttpHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ServletExchangeImpl exchange = new ServletExchangeImpl(req, resp);
        try {
            handler.handle(exchange);
        } finally {
            // Runs even when the handler throws; the exchange is closed only while the response is
            // still uncommitted.
            if (!resp.isCommitted()) {
                exchange.close();
            }
        }
    }
}
