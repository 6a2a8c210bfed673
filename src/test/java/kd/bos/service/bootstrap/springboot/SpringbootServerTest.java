/*
 * Boots the server through Booter.main with one of the two Spring Boot switches and checks that
 * the web app answers on a free port: Jetty by default, Tomcat when webserver.type=tomcat. System
 * properties are saved before each test and restored afterwards. Both tests expect Booter to mark
 * the process as a web node.
 */
package kd.bos.service.bootstrap.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Properties;

import kd.bos.service.bootstrap.Booter;
import kd.bos.testsupport.Http;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Booter with springboot.enable=true or mservice.booter.type=springboot: SpringbootServer runs
 * SpringbootApplicationServer, which serves the web app (web.xml, ServiceInitListener) on Jetty, or
 * on Tomcat with webserver.type=tomcat.
 */
class SpringbootServerTest {
    private Properties saved;

    @BeforeAll
    static void zookeeper() throws Exception {
        TestZooKeeper.start();
    }

    @BeforeEach
    void save() {
        saved = (Properties) System.getProperties().clone();
        // Absolute path built from user.dir, unlike the relative path the plain Booter test uses.
        System.setProperty("JETTY_WEBAPP_PATH", System.getProperty("user.dir") + "/043_service/src/main/webapp");
        System.setProperty("appName", "web");
        // "none" stops Spring Boot from setting up its own logging system.
        System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
    }

    @AfterEach
    void restore() {
        System.setProperties(saved);
    }

    @Test
    void springbootEnableGivesJetty() throws Exception {
        int port = Http.freePort();
        // The first switch: springboot.enable alone, with the default Jetty.
        System.setProperty("springboot.enable", "true");
        System.setProperty("JETTY_WEB_PORT", String.valueOf(port));
        Booter.main(null);
        assertEquals("true", System.getProperty("isWebNode"));

        HttpResponse<String> page = Http.call("GET", "http://127.0.0.1:" + port + "/ierp/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("kd platform web app"));
    }

    @Test
    void booterTypeWithTomcat() throws Exception {
        int port = Http.freePort();
        System.setProperty("JETTY_WEB_PORT", String.valueOf(port));
        // The second switch, mservice.booter.type, combined here with Tomcat.
        System.setProperty("mservice.booter.type", "springboot");
        System.setProperty("webserver.type", "tomcat");
        Booter.main(null);
        assertEquals("true", System.getProperty("isWebNode"));

        HttpResponse<String> page = Http.call("GET", "http://127.0.0.1:" + port + "/ierp/index.html");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("kd platform web app"));
    }
}
