/*
 * Boots the server in-process through Booter.main, driven only by system properties, and probes it
 * over HTTP on a free local port. Each test takes a snapshot of the system properties before it
 * runs and puts them back afterwards, so that the properties Booter sets do not leak into later
 * tests. Hello and Mark are the servlet and filter the routing checks go through: Mark tags the
 * request and Hello echoes the path together with that tag.
 */
package kd.bos.service.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import kd.bos.service.web.filter.KFilter;
import kd.bos.service.web.servlet.KServlet;
import kd.bos.testsupport.Http;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Booter's start: settings from the config centre, then the web app (web.xml from the classpath,
 * ServiceInitListener, KDCommonFilter with the listed KFilters and KServlets) on Jetty or Tomcat.
 */
class BooterTest {
    /**
     * Snapshot of the system properties taken before each test.
     */
    private Properties saved;

    @BeforeAll
    static void zookeeper() throws Exception {
        TestZooKeeper.start();
    }

    @BeforeEach
    void save() {
        // The clone is taken before anything is set, so restoring it also drops properties written
        // by Booter, such as isWebNode.
        saved = (Properties) System.getProperties().clone();
        // Web app directory, given relative to the working directory.
        System.setProperty("JETTY_WEBAPP_PATH", "043_service/src/main/webapp");
    }

    @AfterEach
    void restore() {
        // setProperties replaces the whole property set with the snapshot.
        System.setProperties(saved);
    }

    @Test
    void jettyServesTheWebAppThroughTheCommonFilter() throws Exception {
        int port = Http.freePort();
        // Booter reads the listening port from this property for Tomcat as well.
        System.setProperty("JETTY_WEB_PORT", String.valueOf(port));
        System.setProperty("JETTY_CONTEXT", "ierp");
        // A null argument array is accepted here; the Tomcat test passes an empty one.
        Booter.main(null);
        assertEquals("true", System.getProperty("isWebNode"));

        // The context path /ierp comes from JETTY_CONTEXT.
        HttpResponse<String> page = Http.call("GET", "http://127.0.0.1:" + port + "/ierp/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("kd platform web app"));
        // a listed KServlet takes the place of the container's servlet, behind the listed KFilter
        HttpResponse<String> k = Http.call("GET", "http://127.0.0.1:" + port + "/ierp/k/a?x=1");
        // Traced: the URI /ierp/k/a minus its first five characters is "/k/a", and Mark set the
        // attribute to "marked" before Hello ran.
        assertEquals("hello /k/a marked", k.body());
        // A path outside the KServlet's mapping falls through to the container and gives 404.
        assertEquals(404, Http.call("GET", "http://127.0.0.1:" + port + "/ierp/other/a").statusCode());
    }

    @Test
    void tomcatOnRequestWithUnsafeMethodsRefused() throws Exception {
        int port = Http.freePort();
        System.setProperty("JETTY_WEB_PORT", String.valueOf(port));
        System.setProperty("webserver.type", "tomcat");
        // With this flag on, the Tomcat set-up refuses OPTIONS with 403 while GET still gets 200.
        System.setProperty("web.security.allowconstraint", "true");
        Booter.main(new String[0]);

        // The URL still uses /ierp here, though no JETTY_CONTEXT is set in this test.
        HttpResponse<String> page = Http.call("GET", "http://127.0.0.1:" + port + "/ierp/index.html");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("kd platform web app"));
        assertEquals(403, Http.call("OPTIONS", "http://127.0.0.1:" + port + "/ierp/index.html").statusCode());
    }

    /** Listed in META-INF/kd-web/kservlets. */
    public static class Hello implements KServlet {
        @Override
        public void service(ServletRequest request, ServletResponse response) throws IOException {
            // substring(5) strips the five-character "/ierp" context path.
            response.getWriter().print("hello " + ((HttpServletRequest) request).getRequestURI().substring(5)
                    + " " + request.getAttribute("mark"));
        }
    }

    /** Listed in META-INF/kd-web/kfilters. */
    public static class Mark implements KFilter {
        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            // The attribute is set before the chain goes on, so the servlet behind the filter can
            // read it.
            request.setAttribute("mark", "marked");
            chain.doFilter(request, response);
        }
    }
}
