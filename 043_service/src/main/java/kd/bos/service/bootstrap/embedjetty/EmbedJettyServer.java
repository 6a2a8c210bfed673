package kd.bos.service.bootstrap.embedjetty;

import java.net.URL;

import kd.bos.service.bootstrap.BootServer;
import kd.bos.service.web.WebResourceUtils;
import kd.bos.util.WebPortUtil;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app on an embedded Jetty: port from WebPortUtil (8080), context path JETTY_CONTEXT
 * (/ierp), static files from JETTY_WEBAPP_PATH (webapp), web.xml from the classpath
 * (WebResourceUtils), at most JETTY_MAXTHREADS (200) request threads. start returns once the
 * server listens; it stops when the process ends.
 */
public class EmbedJettyServer implements BootServer {

    @Override
    public void start(String[] args) throws Exception {
        int port = Integer.parseInt(WebPortUtil.getWebPort("8080"));
        QueuedThreadPool threadPool = new QueuedThreadPool(Integer.parseInt(System.getProperty("JETTY_MAXTHREADS", "200")));
        threadPool.setName("http-request-pool");
        Server server = new Server(threadPool);
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        server.addConnector(connector);

        String contextPath = System.getProperty("JETTY_CONTEXT", "/ierp");
        URL webXml = EmbedJettyServer.class.getClassLoader().getResource(WebResourceUtils.getWebReousrceXmlPath());
        if (webXml == null) {
            throw new IllegalStateException("web.xml not found on the classpath: " + WebResourceUtils.getWebReousrceXmlPath());
        }
        WebAppContext context = new WebAppContext();
        context.setContextPath(contextPath.startsWith("/") ? contextPath : "/" + contextPath);
        context.setResourceBase(System.getProperty("JETTY_WEBAPP_PATH", "webapp"));
        context.setDescriptor(webXml.toString());
        // the web app runs on the classes of the process
        context.setParentLoaderPriority(true);
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.setStopAtShutdown(true);
        server.start();
    }
}
