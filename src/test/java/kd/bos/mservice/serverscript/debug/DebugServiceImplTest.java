/*
 * Drives a server-script debug session through DebugService. A request submitted to a
 * single-thread executor runs a four-line script on the session's main thread, where it waits for
 * the debugger. Meanwhile the test thread starts the session with breakpoints and watches, then
 * steps, evaluates, resumes, stops and exits it. Each test uses a random debug id so sessions do
 * not collide. Debugging is enabled globally before the tests, and switched back on after the case
 * that turns it off.
 */
package kd.bos.mservice.serverscript.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.script.ScriptExecutor;
import kd.bos.script.debug.DebugConfig;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.debug.DebugResult;
import kd.bos.script.util.SimpleScriptInfo;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DebugServiceImplTest {
    /**
     * One thread for all requests: scripts run off the test thread, one at a time, and shutdownNow
     * ends it after all tests.
     */
    private static final ExecutorService requests = Executors.newSingleThreadExecutor();
    private final DebugService ds = new DebugServiceImpl();

    @BeforeAll
    static void enable() throws Exception {
        TestZooKeeper.start();
        DebugConfig.setDebugEnabled(true);
    }

    @AfterAll
    static void shutdown() {
        requests.shutdownNow();
    }

    @SuppressWarnings("unchecked")
    private static Object local(DebugResult r, String name) {
        // Local variables sit in a map under the "local" key of the variables.
        return ((Map<String, Object>) r.getVariables().get("local")).get(name);
    }

    /** A request running the script on the session's main thread, which waits for the debugger. */
    private static Future<Object> request(String debugId) {
        // The script runs inside the session's main thread and pauses at breakpoints until the
        // service sends commands.
        return requests.submit(() -> DebugManager.runAtDebugMainThread(debugId, () -> {
            ScriptExecutor se = ScriptExecutor.create();
            se.begin();
            try {
                return se.exec(new SimpleScriptInfo(1, "var x = 20;\nvar y = x + 1;\nvar z = y * 2;\nconsole.info('z', z);"));
            } finally {
                // end and exit run in finally, so the executor is released even when a stop makes
                // exec throw.
                se.end();
                se.exit();
            }
        }, () -> "run KScript1"));
    }

    @Test
    void aScriptStopsAtItsBreakpointAndIsSteppedThroughTheService() throws Exception {
        String debugId = "dbg-" + UUID.randomUUID();
        Future<Object> request = request(debugId);
        DebugResult at = ds.start(debugId, Collections.singletonMap("KScript1", new int[] {2}),
                new String[] {"KScript1&x * 3", "no watch"});
        assertTrue(at.isRunning());
        assertEquals("KScript1", at.getScriptName());
        assertEquals(2, at.getCurrentLine());
        // The watch x * 3 gives 60 with x = 20.
        assertEquals("60", at.getWatches().get("x * 3"));
        assertEquals("20", local(at, "x"));
        assertEquals("undefined", local(at, "y"));
        // 20 + 100 gives 120, returned as a double.
        assertEquals(120.0, ds.evaluate(debugId, "x + 100").getValue());
        // A session already started under this id cannot be started again.
        assertThrows(RuntimeException.class, () -> ds.start(debugId, new DebugStartParameter()));

        ds.stepOver(debugId);
        assertTrue(Await.until(() -> ds.getAtCurrentBreakPoint(debugId).getCurrentLine() == 3, 5000));
        assertEquals("21", local(ds.getVariables(debugId), "y"));
        ds.resume(debugId);
        request.get(10, TimeUnit.SECONDS);
        // console.info('z', z) is logged as "z, 42", since 21 * 2 = 42.
        assertEquals("z, 42", ds.getLogMessages(debugId).get(0).getMessage());

        ds.exist(debugId);
        // After exist, the session is gone, so keepAlive reports false.
        assertFalse(ds.keepAlive(debugId));
    }

    @Test
    void stopEndsTheScriptAndCommandsWithoutASessionFail() throws Exception {
        String debugId = "dbg-" + UUID.randomUUID();
        Future<Object> request = request(debugId);
        assertEquals(3, ds.start(debugId, Collections.singletonMap("KScript1", new int[] {3}), null).getCurrentLine());
        ds.stop(debugId);
        // stop makes the waiting script throw, which the Future reports as an ExecutionException.
        ExecutionException e = assertThrows(ExecutionException.class, () -> request.get(10, TimeUnit.SECONDS));
        assertTrue(e.getMessage().contains("debugging stopped"), e.getMessage());
        ds.exist(debugId);

        DebugResult r = ds.resume(debugId);
        // A command for a session that has exited reports failure instead of throwing.
        assertFalse(r.isSuccess());
        assertFalse(r.isRunning());
        RuntimeException noSession = assertThrows(RuntimeException.class, () -> ds.getLogMessages(debugId));
        // A missing session fails with a RuntimeException that is not a NullPointerException.
        assertFalse(noSession instanceof NullPointerException, String.valueOf(noSession));
        DebugConfig.setDebugEnabled(false);
        try {
            RuntimeException failed = assertThrows(RuntimeException.class, () -> ds.start("x", new DebugStartParameter()));
            // With debugging off, start fails, and the cause is an IllegalStateException.
            assertTrue(failed.getCause() instanceof IllegalStateException, String.valueOf(failed.getCause()));
        } finally {
            DebugConfig.setDebugEnabled(true);
        }
    }
}
