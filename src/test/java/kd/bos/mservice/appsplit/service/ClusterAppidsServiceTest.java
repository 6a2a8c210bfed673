/*
 * Checks two views of the cluster that come from ZooKeeper. Nodes write their appIds under
 * runtime/clusterappids, and each appId then routes to the app names serving it. Node entries
 * under runtime/monitor/nodes are read into ServiceInfoManger. Both tests write node entries
 * straight into the test ZooKeeper and then wait, because changes are picked up without a call.
 */
package kd.bos.mservice.appsplit.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import kd.bos.mservice.MserviceInfo;
import kd.bos.mservice.appsplit.AppSplitServiceManager;
import kd.bos.mservice.appsplit.loadbalance.AppLoadBalanceParam;
import kd.bos.mservice.monitor.ServiceInfoManger;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The cluster's nodes in ZooKeeper: which apps serve which appIds (app-split routing) and the
 * monitor's node list.
 */
class ClusterAppidsServiceTest {
    /**
     * Node entries live under /<cluster>/runtime.
     */
    static final String RUNTIME = "/" + TestZooKeeper.CLUSTER + "/runtime";

    @BeforeAll
    static void zookeeper() throws Exception {
        TestZooKeeper.start();
    }

    /**
     * Routes with a default AppLoadBalanceParam. App names come back upper-cased, so fin becomes
     * FIN.
     */
    static String route(String appId) {
        return AppSplitServiceManager.getAppSplitService(appId, new AppLoadBalanceParam());
    }

    static boolean registered(String appId) {
        // registedAppIds is a comma-separated system property. When it is unset, every appId
        // counts as not registered.
        String ids = System.getProperty("registedAppIds");
        return ids != null && Arrays.asList(ids.split(",")).contains(appId);
    }

    @Test
    void appIdsRouteToTheAppsServingThem() throws Exception {
        // A copy of all system properties, which is put back in the finally block.
        Properties saved = (Properties) System.getProperties().clone();
        System.setProperty("appName", "fin");
        System.setProperty("appIds", "fi,gl");
        // A node entry named id(appName) with comma-separated appIds as its data. It is written
        // before start, so the service sees it from the beginning.
        TestZooKeeper.write(RUNTIME + "/clusterappids/hr-1(hrapp)", "hr,fi");
        try {
            new ClusterAppidsService().start();
            // this node's entry is written, and every node's appids become known
            assertTrue(Await.until(() -> registered("gl"), 10000));
            assertTrue(registered("hr") && registered("fi"));
            // Only hrapp serves hr. fi is served by both fin and hrapp, so either may be chosen.
            // An unknown or null appId falls back to this node's own app, FIN.
            assertEquals("HRAPP", route("hr"));
            assertTrue(List.of("FIN", "HRAPP").contains(route("fi")));
            assertEquals("FIN", route("nosuch"));
            assertEquals("FIN", route(null));
            // Rewriting the node's data swaps fi for ap, and the new route shows up within 10
            // seconds.
            TestZooKeeper.write(RUNTIME + "/clusterappids/hr-1(hrapp)", "hr,ap");
            assertTrue(Await.until(() -> "HRAPP".equals(route("ap")), 10000));
        } finally {
            // The value of registedAppIds at the end is kept across the restore, so it outlives
            // this test.
            String ids = System.getProperty("registedAppIds");
            System.setProperties(saved);
            System.setProperty("registedAppIds", ids);
        }
    }

    @Test
    void nodeListComesFromTheMonitorNodes() throws Exception {
        // A node entry written as JSON. Parsing still succeeds with the extra field other present.
        TestZooKeeper.write(RUNTIME + "/monitor/nodes/n1(127.0.0.1)",
                "{\"appName\":\"fin\",\"instanceId\":\"n1\",\"ip\":\"127.0.0.1\",\"monitorPort\":\"9001\",\"other\":1}");
        ServiceInfoManger.initServiceInfos();
        MserviceInfo nodes = ServiceInfoManger.getInstance();
        // A lookup by ip:port finds the node registered under the bare ip. The monitor URL is
        // built from the ip and monitorPort.
        assertEquals("n1", nodes.getInstanceIdByIp("127.0.0.1:8080"));
        assertEquals("fin", nodes.getAppNameByIp("127.0.0.1"));
        assertEquals("http://127.0.0.1:9001", nodes.getServiceInfoByAppName("fin").getMonitorUrl(false));
        // An ip with no node entry gives null.
        assertNull(nodes.getInstanceIdByIp("127.0.0.9"));
        // a node that joins is seen without asking
        TestZooKeeper.write(RUNTIME + "/monitor/nodes/n2(127.0.0.2)", "{\"appName\":\"hr\",\"instanceId\":\"n2\",\"ip\":\"127.0.0.2\"}");
        assertTrue(Await.until(() -> "n2".equals(nodes.getInstanceIdByIp("127.0.0.2")), 10000));
    }
}
