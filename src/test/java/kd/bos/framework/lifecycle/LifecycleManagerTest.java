/*
 * Checks that LifecycleManager starts its listed services once and stops only the ones whose start
 * succeeded; Recording and Failing append to the shared events list, which the test reads to see
 * calls and their order.
 */
package kd.bos.framework.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The listed lifecycle services (main list plus this test's kd/bos/framework/lifecycle/lifecycle.services).
 */
class LifecycleManagerTest {
    /**
     * Shared by every Recording and Failing instance; the test clears it just before the manager
     * starts.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void zookeeper() throws Exception {
        TestZooKeeper.start();
    }

    @Test
    void startsListedServicesOnceAndStopsThemInReverse() {
        // Stopping first ends services left running by earlier tests, so the start below begins
        // from scratch; their stop events are then cleared.
        LifecycleManager.stop();
        events.clear();
        LifecycleManager.start();
        // The second start adds no events: services already started are not started again.
        LifecycleManager.start();
        // a service that fails to start does not keep the next from starting, and is not stopped
        assertEquals(List.of("start Failing", "start Recording"), events);
        LifecycleManager.stop();
        assertEquals(List.of("start Failing", "start Recording", "stop Recording"), events);
    }

    public static class Recording implements Service {
        private boolean started;

        @Override
        public String getName() {
            // Uses the runtime class, so Failing reports itself as Failing although it inherits
            // this method.
            return getClass().getSimpleName();
        }

        @Override
        public boolean isStarted() {
            return started;
        }

        @Override
        public void start() {
            events.add("start " + getName());
            started = true;
        }

        @Override
        public void stop() {
            events.add("stop " + getName());
            started = false;
        }
    }

    /**
     * super.start records the event and sets started before the throw, yet the manager leaves this
     * service out when stopping, as the assertions show.
     */
    public static class Failing extends Recording {
        @Override
        public void start() {
            super.start();
            throw new IllegalStateException("cannot start");
        }
    }
}
