/*
 * Extends Spring Boot's Tomcat factory. The main context serves a webapp folder, reads a web.xml
 * from the classpath or an override path, and gets the monitor and eye endpoints. An extra root
 * context with path "" carries the same monitor endpoints, so they are reachable without the
 * application's context path. Settings are read first from system properties, then from
 * environment variables. IOExceptions from the installers become Errors, which abort startup.
 */
package kd.bos.service.bootstrap.springboot;

import java.io.IOException;

import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.monitor.httpserver.MonitorInstaller;
import kd.bos.service.web.WebResourceUtils;

import org.apache.catalina.Context;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;

public class TomcatServletWebServerFactoryImpl extends TomcatServletWebServerFactory {

  public TomcatServletWebServerFactoryImpl(String contextPath, int port) {
    super(contextPath, port);
  }

  @Override
  protected void postProcessContext(Context contextIerp) {
    // Unlike the Jetty factory, this also accepts JETTY_WEBAPP_PATH as an environment variable,
    // and adds no trailing slash.
    String webappPath = getProperty("JETTY_WEBAPP_PATH", "webapp");
    contextIerp.setDocBase(webappPath);
    ContextConfig contextConfig = new ContextConfig();
    // The classpath default is evaluated even when JETTY_WEBXML_PATH is set, so a descriptor
    // missing from the classpath throws here regardless.
    String source = getProperty("JETTY_WEBXML_PATH", TomcatServletWebServerFactoryImpl.class.getClassLoader().getResource(WebResourceUtils.getWebReousrceXmlPath()).toString());
    // The descriptor's URL as it is ("jar:file:...!/..." in a jar, "file:..." in a folder), as the
    // Jetty factory does.
    contextConfig.setDefaultWebXml(source);
    // The listener reads the web.xml when the context starts.
    contextIerp.addLifecycleListener(contextConfig);

    // The main context gets both the plain and the "Ierp" variants of the monitor and eye
    // installers.
    monitorInstall(contextIerp);
    try {
      MonitorInstaller.installIerp(contextIerp);
      EyeInstaller.installIerp(contextIerp);
    }
    catch (IOException e) {
      throw new Error("TomcatServletWebServerFactoryImpl MonitorInstaller.installIerp exception:" + e.getMessage(), e);
    }

    super.postProcessContext(contextIerp);
  }

  @Override
  protected TomcatWebServer getTomcatWebServer(Tomcat tomcat) {
    Context context = new StandardContext();
    // The empty path makes this the root context; FixContextListener marks it configured, because
    // no ContextConfig is attached to it.
    context.setPath("");
    context.addLifecycleListener(new Tomcat.FixContextListener());
    tomcat.getHost().addChild(context);

    monitorInstall(context);
    return super.getTomcatWebServer(tomcat);
  }

  private void monitorInstall(Context context) {
    try {
      MonitorInstaller.install(context);
      EyeInstaller.install(context);
    }
    catch (IOException e) {
      throw new Error("EmbedTomcatServer monitorInstall IOException:" + e.getMessage(), e);
    }
  }

  /**
   * System properties win over environment variables, so with -DJETTY_WEBAPP_PATH=a and the
   * environment variable set to b, the result is "a".
   */
  private static String getProperty(String key, String defaultValue) {
    String value = System.getProperty(key);
    if (value != null) {
      return value;
    }

    value = System.getenv(key);
    if (value != null) {
      return value;
    }
    return defaultValue;
  }
}
