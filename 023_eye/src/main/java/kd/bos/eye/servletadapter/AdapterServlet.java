package kd.bos.eye.servletadapter;

import com.sun.net.httpserver.HttpHandler;

/**
 * Serves an eye HttpHandler in a servlet container (Jetty, Tomcat), as the monitor's adapter does.
 */
public class AdapterServlet extends kd.bos.monitor.servletadapter.AdapterServlet {
    private static final long serialVersionUID = 1L;

    public AdapterServlet(HttpHandler handler) {
        super(handler);
    }
}
