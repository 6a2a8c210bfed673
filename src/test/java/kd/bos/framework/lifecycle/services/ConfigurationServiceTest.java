/*
 * Checks that ConfigurationService copies the cluster's common settings from ZooKeeper into system
 * properties and keeps them current, and that SystemProperties.getWithEnv prefers a system
 * property over an environment variable of the same name.
 */
package kd.bos.framework.lifecycle.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;
import kd.bos.util.SystemProperties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The settings a node starts with: the config centre's in the system properties, then the
 * process's own (system property before environment).
 */
class ConfigurationServiceTest {

    @BeforeAll
    static void zookeeper() throws Exception {
        TestZooKeeper.start();
    }

    @Test
    void loadsClusterSettingsAndFollowsChanges() throws Exception {
        TestZooKeeper.setCommon("cs.test.loaded", "v1");
        new ConfigurationService().start();
        // The copy can arrive after start returns, so the test polls for up to 5 seconds.
        assertTrue(Await.until(() -> "v1".equals(System.getProperty("cs.test.loaded")), 5000));
        TestZooKeeper.setCommon("cs.test.loaded", "v2");
        TestZooKeeper.setCommon("cs.test.added", "a");
        // A changed value and a newly added key must both reach the system properties after start,
        // within 10 seconds.
        assertTrue(Await.until(() -> "v2".equals(System.getProperty("cs.test.loaded"))
                && "a".equals(System.getProperty("cs.test.added")), 10000));
    }

    @Test
    void systemPropertyBeforeEnvironment() {
        String path = System.getenv("PATH");
        assertEquals(path, SystemProperties.getWithEnv("PATH"));
        // A system property named PATH shadows the environment variable; it is cleared in finally
        // so other tests see the environment value again.
        System.setProperty("PATH", "set");
        try {
            assertEquals("set", SystemProperties.getWithEnv("PATH"));
        } finally {
            System.clearProperty("PATH");
        }
    }
}
