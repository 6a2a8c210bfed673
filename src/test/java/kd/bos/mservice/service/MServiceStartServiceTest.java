/*
 * Checks the RPC start against TestRpc, a recording framework selected by mservice.rpctype=test.
 * The events list shows the order: start, one registration per configured .service or .consumer
 * entry, the dispatch service pair, then endStart. The same TestRpc answers lookups, giving a
 * string for CharSequence and null for any other type. A second test covers how getServiceAppId
 * picks the app id from a dotted name, using the system, registered and custom app ids.
 */
package kd.bos.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.mservice.spi.rpc.MServiceRegister;
import kd.bos.mservice.spi.rpc.MServiceStarter;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The RPC start: the framework of mservice.rpctype (here "test", listed in
 * META-INF/kd-extensions) started, the app's configured services and the dispatch service registered,
 * lookups answered.
 */
class MServiceStartServiceTest {
    /**
     * Static because the start creates TestRpc itself, not the test; a copy-on-write list can be
     * written by the framework and read by the test safely across threads.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void zookeeper() throws Exception {
        TestZooKeeper.start();
    }

    @Test
    void startsTheRpcTypeAndRegistersTheConfiguredServices() throws Exception {
        String path = ConfigUtils.getAppServicePath(TestZooKeeper.CLUSTER, "mstart");
        TestZooKeeper.write(path + "/kd.bos.demo.IOrder.consumer", "order-consumer");
        TestZooKeeper.write(path + "/kd.bos.demo.IStock.service", "stock-provider");
        // A name with neither the .service nor the .consumer ending is not registered.
        TestZooKeeper.write(path + "/kd.bos.demo.note", "not a service");
        System.setProperty("mservice.rpctype", "test");
        System.setProperty("dubbo.service.configAppName", "mstart");
        MServiceStartService service = new MServiceStartService();
        try {
            // The properties are read during start() and cleared right after, so other tests run
            // without them.
            service.start();
        } finally {
            System.clearProperty("mservice.rpctype");
            System.clearProperty("dubbo.service.configAppName");
        }
        assertTrue(service.isStarted());
        assertEquals("start", events.get(0));
        assertEquals(Set.of("consumer kd.bos.demo.IOrder.consumer=order-consumer",
                "service kd.bos.demo.IStock.service=stock-provider"), Set.copyOf(events.subList(1, 3)));
        assertEquals(List.of("service dispatch.service=interface=kd.bos.service.DispatchService\nclass=kd.bos.service.DispatchServiceImpl",
                "consumer DispatchService.consumer=interface=kd.bos.service.DispatchService", "endStart"),
                events.subList(3, events.size()), "then the dispatch service, which the settings do not name");

        // The app id is handed to TestRpc, which answers "service of fi".
        assertEquals("service of fi", ServiceLookup.lookup(CharSequence.class, "fi"));
        // Without an app id, the lookup uses bos.
        assertEquals("service of bos", ServiceLookup.lookup(CharSequence.class));
        // TestRpc returns null for Runnable, and the lookup turns that into an exception.
        assertThrows(RuntimeException.class, () -> ServiceLookup.lookup(Runnable.class, "fi"));

        // before an implementation is set, lookups fail with an Error telling why
        ServiceLookup.setImpl(null);
        ServiceLookup.beginStartRpcService(System.currentTimeMillis());
        // While a start is in progress, a lookup with no implementation fails with "is starting";
        // once the start ends, it fails with "not implemented".
        assertTrue(assertThrows(Error.class, () -> ServiceLookup.lookup(CharSequence.class)).getMessage().contains("is starting"));
        ServiceLookup.endStartRpcService();
        assertTrue(assertThrows(Error.class, () -> ServiceLookup.lookup(CharSequence.class)).getMessage().contains("not implemented"));
    }

    @Test
    void serviceAppIdIsTheLastKnownSegment() throws Exception {
        // bos is a system app id; fi and hr are registered app ids; cus1 is a custom app id stored
        // in ZooKeeper.
        ServiceLookup.addSystemAppId("bos");
        System.setProperty("registedAppIds", "fi,hr");
        TestZooKeeper.write("/" + TestZooKeeper.CLUSTER + "/runtime/globalproperties/customAppIds", "cus1");
        try {
            // In "fi.hr.x", x is unknown and hr is the last known segment.
            assertEquals("hr", ServiceLookup.getServiceAppId("fi.hr.x"));
            assertEquals("bos", ServiceLookup.getServiceAppId("bos"));
            // By default a custom app id is reported as "custom".
            assertEquals("custom", ServiceLookup.getServiceAppId("a.cus1"));
            System.setProperty("customAppIds.lookup", "true");
            // With customAppIds.lookup on, the custom id itself is returned.
            assertEquals("cus1", ServiceLookup.getServiceAppId("a.cus1"));
            System.setProperty("customAppIds", "cus2");
            // Once customAppIds names only cus2, cus1 is no longer returned as itself and falls
            // back to "custom".
            assertEquals("custom", ServiceLookup.getServiceAppId("a.cus1"));
        } finally {
            System.clearProperty("registedAppIds");
            System.clearProperty("customAppIds.lookup");
            System.clearProperty("customAppIds");
        }
    }

    /** The "test" RPC framework: records what it is asked; looks up CharSequence services only. */
    public static class TestRpc implements MServiceStarter, MServiceLookup, MServiceRegister {
        @Override
        public void start(long startTime) {
            events.add("start");
        }

        @Override
        public void endStart() {
            events.add("endStart");
        }

        @Override
        public <T> T lookup(Class<T> serviceType, String appId) {
            // Only CharSequence gets a service; every other type gets null.
            return serviceType == CharSequence.class ? serviceType.cast("service of " + appId) : null;
        }

        @Override
        public void registerService(String name, String config) {
            events.add("service " + name + "=" + config);
        }

        @Override
        public void registerConsumer(String name, String config) {
            events.add("consumer " + name + "=" + config);
        }
    }
}
