/*
 * Checks how DebugUtil finds the debug id: the request context's DebugInfo comes first, then a
 * session set up on the current thread, and null when neither is present. It also checks how
 * argument lists and invoker descriptions are formatted.
 */
package kd.bos.mservice.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.context.RequestContext;
import kd.bos.debug.DebugInfo;
import kd.bos.script.ScriptExecutorFactory;
import kd.bos.script.debug.DebugThreadType;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.Test;

/**
 * The bridge to the script debugger: the debug session of the request, else of the thread.
 */
class DebugUtilTest {
    @Test
    void debugSessionOfTheRequestElseOfTheThread() throws Exception {
        TestZooKeeper.start();
        try {
            RequestContext.create().setDebugInfo(new DebugInfo("d1", "cmd"));
            assertEquals("d1", DebugUtil.getDebugId());
            // A DebugInfo of type "cmd" marks the current thread as the session's command thread.
            assertTrue(DebugUtil.isCMDThread());
            // With the request context cleared and no thread session yet, debug mode is off.
            RequestContext.set(null);
            assertFalse(DebugUtil.isDebugMode());
            ScriptExecutorFactory.setupThreadDebug("d2", DebugThreadType.main);
            assertEquals("d2", DebugUtil.getDebugId());
            // A session set up as main is not a command thread.
            assertFalse(DebugUtil.isCMDThread());
            ScriptExecutorFactory.clearThreadDebug("d2");
            // Once the thread session is cleared, nothing is left to supply a debug id.
            assertNull(DebugUtil.getDebugId());
        } finally {
            RequestContext.set(null);
        }
        // Arguments are joined with commas, and a null argument prints as "null".
        assertEquals("a,1,null", DebugUtil.argumentsInfo(new Object[] {"a", 1, null}));
        // The 300-character first argument fills the limit, so the text stops after 255
        // characters, the second argument never appears, and "...[2]" is appended.
        assertEquals("x".repeat(255) + "...[2]", DebugUtil.argumentsInfo(new Object[] {"x".repeat(300), 1}));
        // A DispatchService.invoke description is reduced to the call it dispatches.
        assertEquals("kd.demo.Svc.run(1)", DebugUtil.wrapInvokerInfoSupplier(
                () -> "kd.bos.service.DispatchService.invoke(kd.bos.service.ServiceFactory, kd.demo.Svc.run(1))").get());
    }
}
