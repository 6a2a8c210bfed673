/*
 * Boot entry point that turns launcher system properties into Spring Boot and Spring Cloud
 * settings, then declares a Jetty or a Tomcat web server depending on webserver.type. main must
 * call initProperties before SpringApplication.run, because each setting is written as a JVM
 * system property that Spring reads when it builds its environment. The port and context path live
 * in static fields: the class initializer sets the context path, initProperties sets the port, and
 * the factory bean methods read both. Jetty is chosen when webserver.type is absent or equals
 * "jetty".
 */
package kd.bos.service.bootstrap.springboot;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.metric.MetricSystem;
import kd.bos.util.WebPortUtil;

import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.embedded.jetty.JettyServerCustomizer;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatContextCustomizer;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
@ServletComponentScan
@EnableFeignClients
public class SpringbootApplicationServer {

  /**
   * Stays 0 unless initProperties has run, so starting the context by a path other than main
   * leaves the factories with port 0.
   */
  private static int port;
  private static String contextPath;

  // initial deploy context path

  static {
    // JETTY_CONTEXT=ierp becomes "/ierp", and an empty value becomes "/".
    contextPath = System.getProperty("JETTY_CONTEXT", "/ierp");
    if (!contextPath.startsWith("/")) {
      contextPath = "/" + contextPath;
    }
  }

  public static void main(String[] args) {

    initProperties();
    SpringApplication.run(SpringbootApplicationServer.class, args);
  }

  private static void initProperties() {
    String webport = WebPortUtil.getWebPort("8080");
    // A non-numeric port string makes parseInt throw, which aborts startup.
    port = Integer.parseInt(webport);

    String appName = System.getProperty("appName");
    // Fills the name only when it is not already set, replacing underscores, so "my_app" becomes
    // "my-app".
    if (appName != null && System.getProperty("spring.application.name") == null) {
      System.setProperty("spring.application.name", appName.replaceAll("_", "-"));
    }

    // configuration of dubbo/feign
    String rpctype = System.getProperty("mservice.rpctype", "dubbo");
    String discoverytype = System.getProperty("mservice.discovery.type");
    String address ;
    if ("dubbo".equals(rpctype)) {
      address = System.getProperty("dubbo.registry.address");
      if (address == null) {
        // configUrl is the fallback; if it is also unset, System.setProperty throws
        // NullPointerException on the null value.
        address = System.getProperty("configUrl");
        System.setProperty("dubbo.registry.address", address);
      }
      if (null==System.getProperty("dubbo.config-center.timeout")) {
        System.setProperty("dubbo.config-center.timeout", "30000");
      }
      // Always overwritten with the cluster name, even when set explicitly.
      System.setProperty("dubbo.registry.group", Instance.getClusterName());
    }
    else if ("feign".equals(rpctype)) {
      System.setProperty("server.port", webport);
      if (null==System.getProperty("ribbon.ReadTimeout")) {
        // Millisecond defaults, applied only when unset: 580000 ms (about 9.7 minutes) to read and
        // 6000 ms to connect.
        System.setProperty("ribbon.ReadTimeout", "580000");
      }
      if (null==System.getProperty("ribbon.ConnectTimeout")) {
        System.setProperty("ribbon.ConnectTimeout", "6000");
      }
    }

    // configuration of eureka/zookeeper/nacos
    if (discoverytype == null || discoverytype.equals("") || "zookeeper".equals(discoverytype)) {
      System.setProperty("eureka.client.enabled", "false");
      System.setProperty("ribbon.eureka.enabled", "false");
      System.setProperty("spring.cloud.nacos.discovery.enabled", "false");
      System.setProperty("spring.cloud.zookeeper.discovery.preferIpAddress", "true");
      address = System.getProperty("dubbo.registry.address");
      if (address == null) {
        address = System.getProperty("configUrl");
      }
      System.setProperty("spring.cloud.zookeeper.connect-string", address);
    }
    else if ("eureka".equals(discoverytype)) {
      // true only when the system property equals "true", ignoring case; a custom client then
      // replaces the built-in one.
      if (Boolean.getBoolean("eureka.usecustomclient")) {
        System.setProperty("eureka.client.enabled", "false");
      }
      else {
        System.setProperty("eureka.client.enabled", "true");
      }
      System.setProperty("spring.cloud.zookeeper.enabled", "false");
      System.setProperty("ribbon.zookeeper.enabled", "false");
      System.setProperty("spring.cloud.nacos.discovery.enabled", "false");
      System.setProperty("spring.cloud.zookeeper.discovery.enabled", "false");
      System.setProperty("spring.cloud.discovery.enabled", "true");
      System.setProperty("eureka.instance.prefer-ip-address", "true");
      String url = System.getProperty("eureka.url");
      if (url != null) {
        if (!url.endsWith("/eureka/")) {
          if (url.endsWith("/")) {
            url += "eureka/";
          }
          else {
            url += "/eureka/";
          }
        }
        System.setProperty("eureka.client.serviceUrl.defaultZone", url);
      }
    }
    else if ("nacos".equals(discoverytype)) {
      System.setProperty("eureka.client.enabled", "false");
      System.setProperty("ribbon.eureka.enabled", "false");
      System.setProperty("spring.cloud.zookeeper.enabled", "false");
      System.setProperty("ribbon.zookeeper.enabled", "false");
      System.setProperty("spring.cloud.zookeeper.discovery.enabled", "false");
      System.setProperty("spring.cloud.discovery.enabled", "true");
      System.setProperty("spring.cloud.nacos.discovery.enabled", "true");
      String url = System.getProperty("nacos.server.addr");
      // nacos.server.addr must be set; a null value makes setProperty throw NullPointerException.
      System.setProperty("spring.cloud.nacos.discovery.server-addr", url);
    }

    // configuration of sentinel
    if ("sentinel".equals(System.getProperty("circuitbreaker.type"))) {
      String url = System.getProperty("sentinel.url");
      if (url != null) {
        // The dashboard address is set only when the circuit breaker type is exactly "sentinel"
        // and sentinel.url is present.
        System.setProperty("csp.sentinel.dashboard.server", url);
      }
    }

    if (null==System.getProperty("spring.servlet.multipart.enabled")) {
      System.setProperty("spring.servlet.multipart.enabled", "false");
    }

    if (null==System.getProperty("server.jetty.max-http-form-post-size")) {
      // 200000000 bytes (about 200 MB) for both servers, so either container gets the same limit
      // unless it is overridden.
      System.setProperty("server.jetty.max-http-form-post-size", "200000000");
    }
    if (null==System.getProperty("server.tomcat.max-http-form-post-size")) {
      System.setProperty("server.tomcat.max-http-form-post-size", "200000000");
    }

    // exclude auto configuration (factories)
    setExcludeAutoConfigurations();
  }


  /**
   * Builds the Jetty factory from the static context path and port, and attaches the thread-pool
   * customizer below.
   */
  @Bean
  @ConditionalOnProperty(name = "webserver.type", havingValue = "jetty", matchIfMissing = true)
  public JettyServletWebServerFactory jettyEmbeddedServletContainerFactory(
      JettyServerCustomizer jettyServerCustomizer) {
    JettyServletWebServerFactory factory = new JettyServletWebServerFactoryImpl(contextPath, port);
    factory.addServerCustomizers(jettyServerCustomizer);
    return factory;
  }

  @Bean
  @ConditionalOnProperty(name = "webserver.type", havingValue = "jetty", matchIfMissing = true)
  public JettyServerCustomizer jettyServerCustomizer() {
    return (server) -> {
      // Read only from system properties, default 200. The minimum is fixed at 20 threads.
      Integer maxThreads = Integer.parseInt(System.getProperty("JETTY_MAXTHREADS", "200"));
      QueuedThreadPool threadPool = server.getBean(QueuedThreadPool.class);
      threadPool.setMaxThreads(maxThreads);
      threadPool.setMinThreads(20);
      threadPool.setName("http-request-pool");
      // The max gauge reports the captured constant, while the busy gauge reads the live pool on
      // each sample.
      MetricSystem.registerGauge("kd.metrics.jettyserver.http.threadpool.maxThreads", () -> maxThreads);
      MetricSystem.registerGauge("kd.metrics.jettyserver.http.threadpool.busyThreads", () -> threadPool.getBusyThreads());
    };
  }

  /**
   * Only active when webserver.type is exactly "tomcat"; a missing value selects Jetty instead.
   */
  @Bean
  @ConditionalOnProperty(name = "webserver.type", havingValue = "tomcat")
  public TomcatServletWebServerFactory tomcatEmbeddedServletContainerFactory(
      TomcatContextCustomizer tomcatContextCustomizer) {
    TomcatServletWebServerFactory factory = new TomcatServletWebServerFactoryImpl(contextPath, port);
    factory.addContextCustomizers(tomcatContextCustomizer);
    return factory;
  }

  @Bean
  @ConditionalOnProperty(name = "webserver.type", havingValue = "tomcat")
  public TomcatContextCustomizer tomcatContextCustomizer() {
    // Leaves out Jetty's servlet container initializers (the WebSocket one of MsgWebSocketHandler's
    // jar), which the ContextConfig of the Tomcat factory would otherwise run and which need Jetty.
    return (context) -> context.setContainerSciFilter("org\\.eclipse\\.jetty\\..*");
  }

  /**
   * Copies exclude.autoconfig.class from the classpath file exclude-factories.properties into
   * spring.autoconfigure.exclude. A missing file gives a null stream that load rejects with
   * NullPointerException, and a missing key makes setProperty throw; only IOExceptions are wrapped
   * in KDException.
   */
  private static void setExcludeAutoConfigurations() {
    Properties prop = new Properties();
    try (InputStream in = SpringbootApplicationServer.class.getClassLoader().getResourceAsStream("exclude-factories.properties")) {
      prop.load(in);
      System.setProperty("spring.autoconfigure.exclude", prop.getProperty("exclude.autoconfig.class"));
    }
    catch (IOException e) {
      throw new KDException(e, BosErrorCode.systemError, e.getMessage());
    }
  }
}
