/*
 * Extends Spring Boot's Jetty factory to add monitor, eye and message-websocket endpoints to the
 * embedded server. When the server is built, getJettyWebServer stores the Server and install wraps
 * the server's existing handler, together with the extra contexts, in a ContextHandlerCollection;
 * failures there are only logged. Separately, postProcessWebAppContext points the web app at a
 * resource folder and at the classpath web.xml, and installs the monitor and eye servlets inside
 * the app itself.
 */
package kd.bos.service.bootstrap.springboot;

import java.io.IOException;

import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.httpserver.MonitorInstaller;
import kd.bos.msgjet.websocket.jetty.MsgWebSocketHandler;
import kd.bos.service.web.WebResourceUtils;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.StandardDescriptorProcessor;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.embedded.jetty.JettyWebServer;

/**
 * <p>
 * Jetty web server factory that additionally installs the monitor, eye and
 * message websocket handlers on the embedded server.
 *
 */
public class JettyServletWebServerFactoryImpl extends JettyServletWebServerFactory {

  private static final Log log = LogFactory.getLog(JettyServletWebServerFactoryImpl.class);

  /**
   * Assigned in getJettyWebServer and read by install; it is null before that.
   */
  private Server server;

  public JettyServletWebServerFactoryImpl() {
  }

  public JettyServletWebServerFactoryImpl(int port) {
    super(port);
  }

  public JettyServletWebServerFactoryImpl(String contextPath, int port) {
    super(contextPath, port);
  }

  @Override
  protected JettyWebServer getJettyWebServer(Server server) {
    // Must be set before install(), which reads and replaces this server's handler.
    this.server = server;
    try {
      install();
    }
    catch (Exception e) {
      // An exception before setHandler leaves the server's handler unchanged, and startup
      // continues without the extra endpoints.
      log.warn(e);
    }
    return super.getJettyWebServer(server);
  }

  // Post-process web-app: sets the resource base, uses the web.xml packaged
  // on the classpath and installs the monitor and eye servlets.
  // Any failure here stops the process.
  @Override
  protected void postProcessWebAppContext(WebAppContext webAppContext) {

    // Read only from system properties. It defaults to a "webapp/" path relative to the working
    // directory, and a trailing slash is always appended.
    String webappPath = System.getProperty("JETTY_WEBAPP_PATH", "webapp");
    webAppContext.setResourceBase(webappPath + "/");

    // If the descriptor is not on the classpath, getResource returns null and toString throws
    // here, outside the try block below.
    String source = JettyServletWebServerFactoryImpl.class.getClassLoader().getResource(WebResourceUtils.getWebReousrceXmlPath()).toString();
    Resource webInfResource;
    try {
      // The descriptor's URL as it is: "jar:file:/opt/app.jar!/x.xml" in a jar, "file:/..." in a folder.
      webInfResource = webAppContext.newResource(source);
      webAppContext.getMetaData().setWebXml(webInfResource);
      // Applies the servlet, filter and listener declarations of that web.xml to the context.
      webAppContext.getMetaData().addDescriptorProcessor(new StandardDescriptorProcessor());
      MonitorInstaller.install(webAppContext);
      EyeInstaller.install(webAppContext);
      // Superclass processing runs only after the descriptor and servlets are in place.
      super.postProcessWebAppContext(webAppContext);
    }
    catch (Exception e) {
      log.warn(e);
      System.exit(-1);
    }
  }

  private void install() throws IOException {
    ServletContextHandler monitorContext = new ServletContextHandler();
    MonitorInstaller.install(monitorContext);
    EyeInstaller.install(monitorContext);

    MsgWebSocketHandler msgHandler = new MsgWebSocketHandler();
    ContextHandler msgWebsocketContext = new ContextHandler();
    msgWebsocketContext.setContextPath(getContextPath() + "/msgwatch/*");
    msgWebsocketContext.setHandler(msgHandler);
    // Same handler, also reachable without the context path
    ContextHandler msgWebsocketContext1 = new ContextHandler();
    msgWebsocketContext1.setContextPath("/msgwatch/*");
    msgWebsocketContext1.setHandler(msgHandler);

    ContextHandlerCollection handler = new ContextHandlerCollection();

    // The handler Spring Boot already set (the web application) is kept as the first member; the
    // collection dispatches each request by context path.
    handler.addHandler(server.getHandler());
    handler.addHandler(monitorContext);
    handler.addHandler(msgWebsocketContext);
    handler.addHandler(msgWebsocketContext1);

    server.setHandler(handler);
  }

}
