/*
 * Runs the management-console login start against the test ZooKeeper and reads the written nodes
 * back through ZKUtils at the URL the start returned. System properties are snapshotted and
 * restored around each test, since the handler both reads and sets them.
 */
package kd.bos.service.mcserverhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import kd.bos.exception.KDException;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The management-console start (isMC=true): its cluster's config nodes written to ZooKeeper.
 */
class MCServerHandlerTest {
    /**
     * ZooKeeper connection string returned by the test server, used to read nodes back.
     */
    private static String url;
    private Properties saved;

    @BeforeAll
    static void zookeeper() throws Exception {
        url = TestZooKeeper.start();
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
    void mcLoginWritesTheClusterNodes() throws Exception {
        // nanoTime makes the cluster name unique, so nodes left by earlier runs cannot match.
        String cluster = "mc" + System.nanoTime();
        // Upper-case "TRUE" is still taken as on.
        System.setProperty("isMC", "TRUE");
        System.setProperty("clusterName", cluster);
        MCServerHandler.handleMCLogin();

        String common = "/" + cluster + "/config/common/prop/";
        // The tenant list is a JSON array whose tenantnumber is the cluster name.
        assertEquals("[{\"tenantnumber\":\"" + cluster + "\",\"tenantid\":\"15321599999999999\",\"tenantname\":\"MC租户\"}]",
                ZKUtils.getZkData(url, common + "mc.tenant.ids"));
        assertEquals(cluster, ZKUtils.getZkData(url, common + "mc.tenant.code"));
        assertEquals("interface=kd.bos.service.DispatchService",
                ZKUtils.getZkData(url, "/" + cluster + "/config/web/service/DispatchService.consumer"));
        // The handler also copies the cluster name into the domain.tenantCode property.
        assertEquals(cluster, System.getProperty("domain.tenantCode"));
        // no tenant data node yet
        assertEquals("", System.getProperty("mc.tenant." + cluster + ".data"));
    }

    @Test
    void mcLoginNeedsClusterAndZkUrlAndOtherwiseDoesNothing() throws Exception {
        // Without isMC the handler returns at once and leaves mc.is.mcserver unset.
        System.clearProperty("isMC");
        MCServerHandler.handleMCLogin();
        assertNull(System.getProperty("mc.is.mcserver"));
        System.setProperty("isMC", "true");
        System.clearProperty("clusterName");
        // With isMC set but no clusterName, the start throws with this exact message.
        assertEquals("没有配置clusterName,启动终止", assertThrows(Exception.class, MCServerHandler::handleMCLogin).getMessage());
        // An empty ZooKeeper URL makes setZkData throw KDException.
        assertThrows(KDException.class, () -> ZKUtils.setZkData("", "/a", "b"));
    }
}
