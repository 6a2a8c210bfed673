/*
 * Builds one embedded Tomcat holding a single web app configured from system properties and the
 * classpath web.xml, starts it, and registers a shutdown hook that stops it. The web.xml lookup
 * comes first, so a missing descriptor fails before any temp directory or connector exists. If the
 * app's context does not reach STARTED, Tomcat is stopped and start throws, so no server is left
 * running without its app.
 */
package kd.bos.service.bootstrap.embedtomcat;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import kd.bos.service.bootstrap.BootServer;
import kd.bos.service.web.WebResourceUtils;
import kd.bos.util.DisCardUtil;
import kd.bos.util.WebPortUtil;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * The web app on an embedded Tomcat: port from WebPortUtil (8080), context path JETTY_CONTEXT
 * (/ierp), static files from the folder JETTY_WEBAPP_PATH (webapp), web.xml from the classpath
 * (WebResourceUtils). start returns once the server listens; it stops when the process ends.
 */
public class EmbedTomcatServer implements BootServer {

    @Override
    public void start(String[] args) throws Exception {
        int port = Integer.parseInt(WebPortUtil.getWebPort("8080"));
        URL webXml = EmbedTomcatServer.class.getClassLoader().getResource(WebResourceUtils.getWebReousrceXmlPath());
        if (webXml == null) {
            throw new IllegalStateException("web.xml not found on the classpath: " + WebResourceUtils.getWebReousrceXmlPath());
        }
        Tomcat tomcat = new Tomcat();
        // A fresh temp directory each start, named from "tomcat." plus the port (e.g. tomcat.8080)
        // with a generated suffix, holds Tomcat's working files.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat." + port).toString());
        tomcat.setPort(port);
        // Calling getConnector makes Tomcat create its connector for the port set above.
        tomcat.getConnector();
        // Tomcat's own default web.xml is not added; setDefaultWebXml below puts the classpath
        // descriptor in its place.
        tomcat.setAddDefaultWebXmlToWebapp(false);

        String contextPath = System.getProperty("JETTY_CONTEXT", "/ierp");
        String docBase = new File(System.getProperty("JETTY_WEBAPP_PATH", "webapp")).getAbsolutePath();
        ContextConfig config = new ContextConfig();
        // Both forms give the same path: "ierp" and "/ierp" each become "/ierp".
        Context context = tomcat.addWebapp(tomcat.getHost(), contextPath.startsWith("/") ? contextPath : "/" + contextPath,
                docBase, config);
        // the classpath web.xml is the web app's descriptor
        config.setDefaultWebXml(webXml.toString());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        // Jetty's servlet container initializers (the WebSocket one, 044) need Jetty
        context.setContainerSciFilter("org\\.eclipse\\.jetty\\..*");
        // The app loads classes through this class's loader, so it runs on the classes of the
        // process.
        context.setParentClassLoader(EmbedTomcatServer.class.getClassLoader());
        Tomcat.addServlet(context, "default", new DefaultServlet());
        // The default servlet serves files under docBase for "/"; the mime mappings are added by
        // hand because Tomcat's default web.xml, which would carry them, was left out.
        context.addServletMappingDecoded("/", "default");
        Tomcat.addDefaultMimeTypeMappings(context);
        context.addWelcomeFile("index.html");

        tomcat.start();
        // A web app that fails to deploy leaves its context short of STARTED, so the state is
        // checked here.
        if (context.getState() != LifecycleState.STARTED) {
            tomcat.stop();
            throw new IllegalStateException("web app " + contextPath + " failed to start");
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                tomcat.stop();
            } catch (Exception e) {
                // A failure while stopping at process exit is discarded.
                DisCardUtil.discard();
            }
        }, "tomcat-shutdown"));
    }
}
