/*
 * Runs JavaScript through ScriptExecutor and checks the values it returns. Most tests go through
 * run, which creates an executor, hands it an Initializer that fills the context, begins it, runs
 * the body, and then ends and exits it. The tests cover Java objects and built-in classes seen
 * from scripts, time and instruction limits, safe mode, and the life-cycle and lookup rules of a
 * bare executor. A shared test ZooKeeper is started once before any test of the class runs.
 */
package kd.bos.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.script.exception.ScriptCPUAbuseException;
import kd.bos.script.exception.ScriptTimeoutException;
import kd.bos.script.jsengine.KContext;
import kd.bos.script.util.ScriptLookup;
import kd.bos.script.util.SimpleScriptInfo;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScriptExecutorTest {

    /** A Java object scripts use as the script class kdtest.Counter. */
    @KSObject(name = "Counter", namespace = "kdtest")
    public static class Counter {
        /**
         * Running total: inc adds to it and returns the new value.
         */
        private int n;

        public Counter() {
        }

        public Counter(int n) {
            this.n = n;
        }

        @KSMethod
        public int inc(int by) {
            // The compound assignment yields the updated field, so new Counter(5).inc(2) returns 7
            // and leaves n at 7.
            return n += by;
        }

        @KSMethod
        public List<String> names() {
            // A new ArrayList on each call, which the script walks with iterator() to build "ab".
            return new ArrayList<>(Arrays.asList("a", "b"));
        }
    }

    @BeforeAll
    static void config() throws Exception {
        // Started once for the whole class, before any executor is created.
        TestZooKeeper.start();
    }

    /** Runs body on a begun executor (safe mode or not), then ends and exits it. */
    private static <T> T run(boolean safe, Initializer init, Function<ScriptExecutor, T> body) {
        // safe=true takes the factory path with safe mode on; false uses the plain create.
        ScriptExecutor se = safe ? ScriptExecutorFactory.create(true) : ScriptExecutor.create();
        // The initializer is handed over before begin, so the values it sets are in the context
        // when the body runs.
        se.init(init);
        se.begin();
        try {
            return body.apply(se);
        } finally {
            // end and exit sit in finally, so the executor is released even when the body throws,
            // as the limit tests expect it to.
            se.end();
            se.exit();
        }
    }

    @Test
    void scriptsUseExposedJavaObjectsAndTheBuiltIns() {
        // Traced: c is Counter(5), so c.inc(2) gives 7. A fresh kdtest.Counter(1).inc(1) gives 2,
        // and 1.5 + 2 gives 3.5. The TreeSet drops the second 'y' and sorts to [x, y]. names()
        // concatenates to "ab".
        String ret = run(false, ctx -> ctx.set("c", new Counter(5)), se -> se.exec(
                "importClass('" + Counter.class.getName() + "');\n"
                + "var m = new HashMap(); m.put('k', new BigDecimal('1.5').add(2));\n"
                + "var s = new TreeSet(); s.add('y'); s.add('x'); s.add('y');\n"
                + "var out = ''; var it = c.names().iterator(); while (it.hasNext()) out += it.next();\n"
                + "console.info('done');\n"
                + "c.inc(2) + ':' + new kdtest.Counter(1).inc(1) + ':' + m.get('k') + ':' + s + ':' + out"));
        assertEquals("7:2:3.5:[x, y]:ab", ret);
        // forEach on a TreeMap follows the sorted key order
        assertEquals("10,9,", run(false, null, se -> se.exec(
                "var t = new TreeMap(); t.put('9', 1); t.put('10', 2);\n"
                + "var o = ''; t.forEach(function(k, v, i) { o += k + ','; }); o")));
        // call invokes a function defined by an earlier exec on the same begun executor; 21 * 2
        // comes back as the Double 42.0.
        assertEquals(42.0, (Double) run(false, null, se -> {
            se.exec("function twice(x) { return x * 2; }");
            return se.call("twice", 21);
        }));
        // a quotient that does not end keeps 34 digits
        assertEquals("34:0.25:1.3",
                run(false, null, se -> se.exec("new BigDecimal(1).divide(3).precision() + ':' + new BigDecimal(1).divide(4) + ':'"
                        + " + new BigDecimal('1.25').setScale(1, ' round_half_up ')")));
    }

    @Test
    void aScriptRunningTooLongOrTooManyInstructionsIsStopped() {
        // timeout 300 ms from begin; a script's catch cannot swallow it
        assertThrows(ScriptTimeoutException.class, () -> run(false, ctx -> ((KContext) ctx).setLimit(300, 300, 0, 1000),
                se -> se.exec("try { while (true) {} } catch (e) { 'caught' }")));
        // The third limit bounds the instructions run: 50000 stops an endless loop with
        // ScriptCPUAbuseException.
        assertThrows(ScriptCPUAbuseException.class, () -> run(false, ctx -> ((KContext) ctx).setLimit(0, 0, 50000, 1000),
                se -> se.exec("var i = 0; while (true) { i++; }")));
        // With a budget of 10000000 the 5000-step loop finishes, and the last expression i is
        // returned as 5000.0.
        assertEquals(5000.0, (Double) run(false, ctx -> ((KContext) ctx).setLimit(0, 0, 10000000, 1000),
                se -> se.exec("var i = 0; while (i < 5000) { i++; } i")));
    }

    @Test
    void safeModeRefusesJavaClassesThatAreNoScriptClasses() {
        // In safe mode the java and Packages globals are undefined, but the built-in BigDecimal
        // still works: 2 + 1 gives 3.
        assertEquals("undefined:undefined:3", run(true, null,
                se -> se.exec("typeof java + ':' + typeof Packages + ':' + new BigDecimal(2).add(1)")));
        // Putting a java.io.File into the context already fails during setup in safe mode; the
        // body is null and is never reached.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> run(true, ctx -> ctx.set("f", new File("x")), se -> null));
        assertTrue(e.getMessage().contains("[Safe Model]"), e.getMessage());
        // Without safe mode the same File is usable from the script.
        assertEquals("x", run(false, ctx -> ctx.set("f", new File("x")), se -> se.exec("f.getName()")));
        // Without safe mode the java package tree is reachable as well.
        assertEquals("number", run(false, null, se -> se.exec("typeof java.lang.System.currentTimeMillis()")));
    }

    @Test
    void lifeCycleAndLookupRules() {
        ScriptExecutor se = ScriptExecutor.create();
        // exec of a script before begin is refused, while an empty array of scripts returns null
        // even then.
        assertThrows(IllegalStateException.class, () -> se.exec("1"));
        assertNull(se.exec(new String[0]));
        se.begin();
        try {
            // A second begin on an executor that has already begun is refused.
            assertThrows(IllegalStateException.class, se::begin);
            // The lookup maps only the name "one" to the script "1 + 1" and returns null for every
            // other name.
            se.getContext().setScriptLookup(new ScriptLookup() {
                @Override
                public ScriptInfo lookup(String name) {
                    return "one".equals(name) ? new SimpleScriptInfo(1, "1 + 1") : null;
                }

                @Override
                public List<ScriptInfo> getAllSystemScripts() {
                    return null;
                }
            });
            assertEquals(2.0, (Double) se.execName("one"));
            // One name the lookup does not know makes execName fail, even though "one" resolves.
            assertThrows(ScriptException.class, () -> se.execName("one", "nothing"));
            assertThrows(IllegalArgumentException.class, () -> se.call("noSuchFunction"));
            // A syntax error is reported through the result, not thrown.
            ScriptValidateResult bad = se.validate("var x = ;");
            assertFalse(bad.isValid());
            assertTrue(bad.getMessage().contains("syntax error"), bad.getMessage());
            assertTrue(se.validate("var x = 1;").isValid());
            // getOrCreate shares the thread's executor: its init runs at begin, its end does nothing
            ScriptExecutor shared = ScriptExecutor.getOrCreate();
            shared.init(ctx -> ctx.set("v", 3));
            shared.begin();
            shared.end();
            // v was set by the shared executor's init and is seen by se, so v * 2 gives 6.0;
            // shared.end() did not end se.
            assertEquals(6.0, (Double) se.exec("v * 2"));
        } finally {
            se.end();
            se.exit();
        }
    }
}
