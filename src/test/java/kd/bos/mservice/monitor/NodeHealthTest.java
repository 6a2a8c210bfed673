/*
 * Checks node health. The tests cover the indicator names published in service.health.indicators,
 * thresholds in system properties that decide whether the node takes work, a JMX indicator defined
 * by configuration that averages its samples against a high-level line, and the chain's worst
 * indicator with disabled indicators skipped. Each test changes JVM-wide properties and restores
 * them in a finally block, so later tests see the defaults.
 */
package kd.bos.mservice.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.ObjectName;

import kd.bos.mservice.monitor.items.ConfigurationIndicator;
import kd.bos.mservice.monitor.items.FullGCStatics;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.mservice.monitor.items.IndicatorChain;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The node's health: indicators from the Indicator services file and from
 * mservice/monitor/servicehealthindicator.xml, levels from running averages, thresholds.
 */
class NodeHealthTest {
    @BeforeAll
    static void loadIndicators() throws Exception {
        TestZooKeeper.start();
        // Asks for the status once before any test; the tests then read the indicators and the
        // property left behind by this setup.
        MserviceStatusManger.getMserviceStatus();
    }

    @Test
    void listedIndicatorsJudgeWhetherTheNodeTakesWork() {
        String names = System.getProperty("service.health.indicators");
        // Each name in the list ends with a comma, so "fullgc," matches a whole name, not a
        // prefix.
        assertTrue(names.contains("fullgc,"));
        assertTrue(names.contains("java.lang:type=Memory.HeapMemoryUsage,"));
        assertTrue(names.contains("java.lang:type=OperatingSystem.ProcessCpuLoad,"));
        // A CPU threshold of 1000 cannot be reached, so CPU load does not decide the first check.
        System.setProperty("service.health.threshold.cpu", "1000");
        try {
            // Samples every indicator before the node's readiness is judged.
            IndicatorChain.touch();
            assertTrue(MserviceStatusManger.canResponse());
            // With a memory threshold of 0, any heap use exceeds it, so the node refuses work with
            // no new sample taken.
            System.setProperty("service.health.threshold.memory", "0");
            assertFalse(MserviceStatusManger.canResponse());
            // a full GC a moment ago: the node is not in normal health
            System.gc();
            assertNotEquals(HealthLevel.NORMAL, new FullGCStatics().getHealthLevel());
        } finally {
            System.clearProperty("service.health.threshold.cpu");
            System.clearProperty("service.health.threshold.memory");
        }
    }

    /**
     * A standard MBean: the interface is the class name plus "MBean", and it exposes the attribute
     * "Value" that the XML names.
     */
    public interface LoadMBean {
        double getValue();
    }

    public static class Load implements LoadMBean {
        /**
         * Volatile so JMX reads made by the indicator see the test's latest write.
         */
        volatile double value;

        @Override
        public double getValue() {
            return value;
        }
    }

    @Test
    void runningAverageAgainstTheHighLevelLine() throws Exception {
        Load load = new Load();
        ManagementFactory.getPlatformMBeanServer().registerMBean(load, new ObjectName("kd.test:type=HealthLoad"));
        // The property carries the XML itself. The first item has a fixed line of 100; the second
        // takes its line from the attribute named in highlevelref, which is read live.
        System.setProperty("mservice.monitor.servicehealthindicator", "<root>"
                + "<item objectName=\"kd.test:type=HealthLoad\" attributeName=\"Value\" highlevelline=\"100\"/>"
                + "<item objectName=\"kd.test:type=HealthLoad\" attributeName=\"Value\" highlevelline=\"5\">"
                + "<highlevelref objectName=\"kd.test:type=HealthLoad\" attributeName=\"Value\"/></item></root>");
        try {
            List<ServiceHealthIndicatorDef> items = ServiceHealthIndicatorConfig.get().getItems();
            load.value = 80;
            // The second item's line is the referenced attribute's value at the time of reading,
            // which is 80.
            assertEquals(80, items.get(1).getHighlevelline());
            ConfigurationIndicator indicator = new ConfigurationIndicator(items.get(0));
            // No sample has been taken yet, so the level is still NORMAL.
            assertEquals(HealthLevel.NORMAL, indicator.getHealthLevel());
            indicator.touch();
            // One sample of 80 against a line of 100 already rates BUSY, yet the node still takes
            // work.
            assertEquals(HealthLevel.BUSY, indicator.getHealthLevel());
            assertTrue(indicator.canResponse());
            load.value = 100;
            indicator.touch(); // (80 + 100) / 2
            assertEquals(HealthLevel.BUSY, indicator.getHealthLevel());
            load.value = 200;
            indicator.touch(); // (90 * 2 + 200) / 3
            // The average is 126.7 (380 / 3), above the line of 100, so the level is OVERLOAD and
            // work is refused.
            assertEquals(HealthLevel.OVERLOAD, indicator.getHealthLevel());
            assertFalse(indicator.canResponse());
        } finally {
            System.clearProperty("mservice.monitor.servicehealthindicator");
        }
    }

    @Test
    void worstIndicatorNamesTheNodesHealth() throws Exception {
        // A stub whose level is always ERROR and which always refuses work, so it must become the
        // worst indicator unless disabled.
        Indicator broken = new Indicator() {
            public HealthLevel getHealthLevel() {
                return HealthLevel.ERROR;
            }

            public String getName() {
                return "kd.test.broken";
            }

            public String getDesc() {
                return getName();
            }

            public void touch() {
            }

            public boolean canResponse() {
                return false;
            }
        };
        // Converting a level to its number and back gives the same level.
        assertEquals(HealthLevel.INITIAL, HealthLevel.from(HealthLevel.INITIAL.getLevel()));
        // Records whether the rest of the chain takes work before the stub joins, for comparison
        // while the stub is disabled.
        boolean othersRespond = IndicatorChain.canResponse();
        IndicatorChain.registeIndicator(broken.getName(), broken);
        try {
            // a disabled indicator neither names the node's health nor stops it taking work (the
            // start's ConfigurationService copies a changed setting to the system properties); the
            // probes of this JVM's own pools and cache stay out, as other tests drop databases the pools reach
            disable("db;redis;" + broken.getName());
            List<String> out = List.of("db", "redis", broken.getName());
            // Polls for up to 5 seconds because the disabled list reaches the chain
            // asynchronously.
            assertTrue(Await.until(() -> !out.contains(IndicatorChain.getWorstHealth().getName()), 5000));
            assertEquals(othersRespond, IndicatorChain.canResponse());
            disable("db;redis");
            // Once only db and redis are disabled, the stub is the worst indicator, printed as
            // name:level.
            assertTrue(Await.until(() -> "kd.test.broken:ERROR".equals(IndicatorChain.getWorstHealth().toString()), 5000));
            assertFalse(IndicatorChain.canResponse());
        } finally {
            // An empty list enables every indicator again before the stub is removed, so no later
            // test inherits a disabled list.
            disable("");
            IndicatorChain.unRegisteIndicator(broken.getName());
        }
    }

    /**
     * Sets both the system property and the ZooKeeper common setting, so the value is the same
     * whether it is read directly or copied from the config centre.
     */
    private static void disable(String indicators) throws Exception {
        System.setProperty("service.health.disabled.indicators", indicators);
        TestZooKeeper.setCommon("service.health.disabled.indicators", indicators);
    }
}
