/*
 * Before all tests, start() writes two entries under the app's service path in ZooKeeper: a
 * .service entry naming the interface and its class, and a .consumer entry naming the interface.
 * It then runs the start with dubbo selected on a free port. The rpctype and app name properties
 * are set only for the duration of start(). Each test looks up Greeter for "bos" and calls it.
 * GreeterImpl echoes the caller's user id and writes a response header in greet, and sleeps in
 * invoke to exercise timeouts. stop() unexports the services and clears the thread's request
 * context.
 */
package kd.bos.mservice.rpc.dubbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcStatus;

import kd.bos.config.client.util.ConfigUtils;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.debug.DebugInfo;
import kd.bos.exception.KDException;
import kd.bos.mservice.debug.conf.DebugAttachConf;
import kd.bos.mservice.service.MServiceStartService;
import kd.bos.response.ResponseHeader;
import kd.bos.response.ResponseHeaderManage;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.Http;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Dubbo RPC: a service registered through the start (mservice.rpctype=dubbo, registry in ZooKeeper)
 * is exported over netty4 and called remotely (dubbo.service.lookup.local=false, set for the tests in
 * the pom) with the caller's request context; the provider's
 * response headers and service status come back with the result; calls without a request context
 * are refused; a configured per-API timeout (ConsumerTimeoutFilter) outlasts the default one; a script
 * debug session's calls go to the provider its command thread attached (kd_debug_router, every call).
 */
class DubboRpcTest {

    /** The service the test exports. */
    public interface Greeter {
        String greet(String name);

        /**
         * appId, service and method are passed so the timeout test can name a service and method;
         * the provider echoes "service:method".
         */
        String invoke(String appId, String service, String method);
    }

    public static class GreeterImpl implements Greeter {
        @Override
        public String greet(String name) {
            // Written on the provider side; the caller reads it back through ResponseHeaderManage.
            ResponseHeader.get().getHeaders().put("x-greeted", name);
            // The user id comes from the request context carried over from the caller.
            return "hi " + name + " from " + RequestContext.get().getUserId();
        }

        @Override
        public String invoke(String appId, String service, String method) {
            try {
                // 1500 ms outlasts the default timeout but not the 5000 ms configured in the
                // timeout test.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            return service + ":" + method;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestZooKeeper.start();
        // A free port keeps the export from clashing with anything already listening.
        System.setProperty("dubbo.protocol.port", String.valueOf(Http.freePort()));
        String path = ConfigUtils.getAppServicePath(TestZooKeeper.CLUSTER, "dubboapp");
        String config = "interface=" + Greeter.class.getName() + "\nclass=" + GreeterImpl.class.getName();
        // A name ending in .service is registered as a provider and a name ending in .consumer as
        // a reference; both use the same interface.
        TestZooKeeper.write(path + "/kd.bos.demo.Greeter.service", config);
        TestZooKeeper.write(path + "/kd.bos.demo.Greeter.consumer", "interface=" + Greeter.class.getName());
        System.setProperty("mservice.rpctype", "dubbo");
        System.setProperty("dubbo.service.configAppName", "dubboapp");
        try {
            new MServiceStartService().start();
        } finally {
            System.clearProperty("mservice.rpctype");
            System.clearProperty("dubbo.service.configAppName");
        }
    }

    @AfterAll
    static void stop() {
        DubboBeanManager.unExport();
        RequestContext.set(null);
    }

    @Test
    void callsTheProviderRemotelyWithTheRequestContext() {
        RequestContext.create().setUserId("u7");
        Greeter greeter = ServiceLookup.lookup(Greeter.class, "bos");
        assertEquals("hi ann from u7", greeter.greet("ann"));
        assertEquals("ann", ResponseHeaderManage.getHeaders().get("x-greeted"));
        // RpcContext on the calling thread holds the URL of the provider it last called.
        URL provider = RpcContext.getContext().getUrl();
        // A timesnap above 0 shows the provider's status came back with the reply.
        assertTrue(RpcStatus.getStatus(provider, "greet").getMservicestatus().getTimesnap() > 0,
                "the provider's status came back");

        RequestContext.set(null);
        // Without a request context the call is refused, and the RpcException reaches the caller
        // wrapped in a KDException.
        KDException e = assertThrows(KDException.class, () -> greeter.greet("bob"));
        assertTrue(e.getCause() instanceof RpcException, String.valueOf(e.getCause()));
    }

    @Test
    void reExportServesTheServicesAgain() throws Exception {
        RequestContext.create().setUserId("u9");
        Greeter greeter = ServiceLookup.lookup(Greeter.class, "bos");
        assertEquals("hi a from u9", greeter.greet("a"));
        // as the registry monitor does when this node's registration was lost
        DubboBeanManager.reExport();
        // The provider can be briefly unreachable while it re-exports, so a KDException counts as
        // not yet and the call is retried for up to 10 seconds.
        assertTrue(Await.until(() -> {
            try {
                return "hi b from u9".equals(greeter.greet("b"));
            } catch (KDException e) {
                return false;
            }
        }, 10_000));
    }

    @Test
    void aDebugSessionsCallsGoToTheProviderItsCommandThreadAttached() {
        System.setProperty("redis.serversForCache", "127.0.0.1:6379");
        String debugId = "dbg" + UUID.randomUUID();
        try {
            RequestContext.create().setDebugInfo(new DebugInfo(debugId, "cmd"));
            Greeter greeter = ServiceLookup.lookup(Greeter.class, "bos");
            // A call from the command thread attaches the session to the provider it reached,
            // stored as the session's route key.
            greeter.greet("cmd");
            String attached = DebugAttachConf.get().getRouteKey(debugId);
            assertEquals(RpcContext.getContext().getUrl().getAddress(), attached);
            RequestContext.create().setDebugInfo(new DebugInfo(debugId, "main"));
            // A call from the same session's main thread is routed to the address the command
            // thread attached.
            greeter.greet("main");
            assertEquals(attached, RpcContext.getContext().getUrl().getAddress());

            RequestContext.create().setDebugInfo(new DebugInfo("dbg" + UUID.randomUUID(), "main"));
            // A fresh session has no route key, so no provider is chosen and the call fails.
            assertThrows(KDException.class, () -> greeter.greet("unattached"), "no provider for a session nobody attached");
        } finally {
            // Detached so the session's route key does not outlive the test.
            DebugAttachConf.get().detachByDebugId(debugId);
            RequestContext.set(null);
        }
    }

    @Test
    void aConfiguredApiTimeoutOutlastsTheDefault() {
        RequestContext.create().setUserId("u8");
        Greeter greeter = ServiceLookup.lookup(Greeter.class, "bos");
        // The default timeout is shorter than the 1500 ms sleep, so the first call fails.
        assertThrows(KDException.class, () -> greeter.invoke("bos", "slowsvc", "run"));
        // The property name is service:method and its value is a timeout in milliseconds; 5000
        // outlasts the sleep.
        System.setProperty("slowsvc:run", "5000");
        try {
            assertEquals("slowsvc:run", greeter.invoke("bos", "slowsvc", "run"));
        } finally {
            System.clearProperty("slowsvc:run");
        }
    }
}
