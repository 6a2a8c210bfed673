package kd.bos.devenv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.devenv.biz.BizMserviceInit;
import kd.bos.devenv.bos.BosWebInit;
import kd.bos.testsupport.Http;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The development launchers: a web one (JettyServer) and a service one (Starter), on this
 * machine's config centre; their listeners hear when they are up.
 */
class DevLaunchersTest {
    private Properties saved;

    @BeforeAll
    static void zookeeper() throws Exception {
        TestZooKeeper.start();
    }

    @BeforeEach
    void save() {
        saved = (Properties) System.getProperties().clone();
    }

    @AfterEach
    void restore() {
        System.setProperties(saved);
    }

    @Test
    void webLauncherTellsWhenThePortAnswers() throws Exception {
        String configUrl = System.getProperty("configUrl");
        int port = Http.freePort();
        System.setProperty("JETTY_WEB_PORT", String.valueOf(port));
        System.setProperty("JETTY_WEBAPP_PATH", "043_service/src/main/webapp");
        // the node's JMX HTML adaptor (once per JVM) on a free port, not the launcher's 9091
        System.setProperty("JMX_HTTP_PORT", String.valueOf(Http.freePort()));
        BosWebInit init = new BosWebInit();
        // settings given beforehand win over the launcher's defaults
        assertEquals(configUrl, System.getProperty("configUrl"));
        assertEquals(String.valueOf(port), System.getProperty("JETTY_WEB_PORT"));
        CountDownLatch started = new CountDownLatch(1);
        init.addInitListener(started::countDown);
        init.start();
        assertTrue(started.await(20, TimeUnit.SECONDS));
        assertEquals(200, Http.call("GET", "http://127.0.0.1:" + port + "/ierp/index.html").statusCode());
    }

    @Test
    void serviceLauncherTellsWhenItsServicesStarted() {
        BizMserviceInit init = new BizMserviceInit();
        assertEquals("9999", System.getProperty("MONITOR_HTTP_PORT"));
        CountDownLatch started = new CountDownLatch(1);
        init.addInitListener(started::countDown);
        init.start();
        assertEquals(0, started.getCount());
    }
}
