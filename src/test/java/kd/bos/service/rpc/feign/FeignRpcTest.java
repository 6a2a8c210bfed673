/*
 * Starts a Spring Boot web app on a random port to act as the Feign provider and points the Ribbon
 * server list of the registered app name at that port. It then writes a service node for Greeter
 * into ZooKeeper and runs MServiceStartService with the feign RPC type, so that ServiceLookup
 * hands out an HTTP-backed proxy. The first test calls through that proxy. The second drives
 * DebugRule directly over a two-server balancer and never sends a request.
 */
package kd.bos.service.rpc.feign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.UUID;

import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.Server;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.context.RequestContext;
import kd.bos.debug.DebugInfo;
import kd.bos.exception.KDException;
import kd.bos.mservice.service.MServiceStartService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.service.rpc.feign.debug.rule.DebugRule;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;

/**
 * Feign RPC: a service registered through the start (mservice.rpctype=feign) is called over HTTP
 * (POST /ierp/dispathservicefeign, KD codec, Ribbon with the DebugRule) with the caller's request
 * context; the provider's errors and null results come back; debug sessions stick to one server.
 */
class FeignRpcTest {
    /**
     * Kept so the port can be read after start-up and the app closed after all tests.
     */
    private static ServletWebServerApplicationContext spring;

    /** The service the test exports. */
    public interface Greeter {
        String greet(String name);

        String fail(String why);
    }

    public static class GreeterImpl implements Greeter {
        @Override
        public String greet(String name) {
            // A null name gives a null result, which checks that nulls travel back; the user id
            // comes from the request context of the call.
            return name == null ? null : "hi " + name + " from " + RequestContext.get().getUserId();
        }

        @Override
        public String fail(String why) {
            // Thrown so the caller can check that the provider's exception comes back as the cause
            // of a KDException.
            throw new IllegalArgumentException(why);
        }
    }

    @SpringBootApplication
    static class App {
    }

    @BeforeAll
    static void start() throws Exception {
        TestZooKeeper.start();
        System.setProperty("redis.serversForCache", "127.0.0.1:6379");
        System.setProperty("feign.lookup.local", "false");
        System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
        // Port 0 picks a free port; the context path /ierp matches the provider path the client
        // posts to.
        spring = (ServletWebServerApplicationContext) SpringApplication.run(App.class, "--server.port=0",
                "--server.servlet.context-path=/ierp", "--spring.application.name=feigntest");
        // Set only after start-up, because the real port is known only once the server is
        // listening.
        System.setProperty(RegisterAppNameUtils.getRegisterAppName() + ".ribbon.listOfServers",
                "127.0.0.1:" + spring.getWebServer().getPort());
        String path = ConfigUtils.getAppServicePath(TestZooKeeper.CLUSTER, "feignapp");
        // Maps the service interface to its implementation under the feignapp service path.
        TestZooKeeper.write(path + "/kd.bos.demo.Greeter.service",
                "interface=" + Greeter.class.getName() + "\nclass=" + GreeterImpl.class.getName());
        System.setProperty("mservice.rpctype", "feign");
        System.setProperty("dubbo.service.configAppName", "feignapp");
        // The two start properties are cleared in finally, so later code never sees the feign RPC
        // type even if start fails.
        try {
            new MServiceStartService().start();
        } finally {
            System.clearProperty("mservice.rpctype");
            System.clearProperty("dubbo.service.configAppName");
        }
    }

    @AfterAll
    static void stop() {
        spring.close();
        // Drops any request context a test left on this thread.
        RequestContext.set(null);
    }

    @Test
    void callsTheProviderOverHttpWithTheRequestContext() {
        // Creates a request context on this thread with user u42, which the provider reads, giving
        // "hi ann from u42".
        RequestContext.create().setUserId("u42");
        Greeter greeter = ServiceLookup.lookup(Greeter.class, "bos");
        assertTrue(java.lang.reflect.Proxy.isProxyClass(greeter.getClass()));
        assertEquals("hi ann from u42", greeter.greet("ann"));
        assertNull(greeter.greet(null));
        KDException e = assertThrows(KDException.class, () -> greeter.fail("bad input"));
        assertTrue(e.getCause() instanceof IllegalArgumentException, String.valueOf(e.getCause()));
        assertEquals("bad input", e.getCause().getMessage());
    }

    @Test
    void debugSessionSticksToTheServerItsCommandThreadChose() {
        // Both servers are marked alive; ports 1 and 2 are never contacted, because choose only
        // picks a server.
        DebugRule rule = new DebugRule();
        BaseLoadBalancer lb = new BaseLoadBalancer();
        Server a = new Server("127.0.0.1", 1);
        Server b = new Server("127.0.0.1", 2);
        a.setAlive(true);
        b.setAlive(true);
        lb.addServers(Arrays.asList(a, b));
        rule.setLoadBalancer(lb);
        // A random debug id keeps this session apart from any other session the rule may have
        // seen.
        String debugId = "dbg" + UUID.randomUUID();
        try {
            RequestContext.create().setDebugInfo(new DebugInfo(debugId, "main"));
            // The main thread of a debug session gets no server until its command thread has
            // chosen one.
            assertNull(rule.choose(null), "main thread before the debugger attached");
            RequestContext.create().setDebugInfo(new DebugInfo(debugId, "cmd"));
            // The command thread's choice fixes the server; the next three calls, alternating main
            // and cmd, all return it.
            Server chosen = rule.choose(null);
            for (int i = 0; i < 3; i++) {
                RequestContext.create().setDebugInfo(new DebugInfo(debugId, i % 2 == 0 ? "main" : "cmd"));
                assertEquals(chosen, rule.choose(null));
            }
            RequestContext.set(null);
            // With no request context at all, the rule still picks some server.
            assertTrue(rule.choose(null) != null);
        } finally {
            RequestContext.set(null);
        }
    }
}
