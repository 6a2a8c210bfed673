/*
 * Writes numbered trace lines to standard error, each carrying a global counter and the thread
 * name. This happens only when the system property Script.trace.enable is true at class load. A
 * separate counter numbers executor creations.
 */
package kd.bos.script;

import java.util.concurrent.atomic.AtomicLong;

public class ScriptTracker {

    public static final AtomicLong SCRIPT_EXECUTOR_SEQ = new AtomicLong();

    private static AtomicLong seq = new AtomicLong();

    private final static String ON_CONFIG_KEY = "Script.trace.enable";

    private static boolean ON = false;

    static {
        ON = Boolean.getBoolean(ON_CONFIG_KEY);
    }

    public static void track(String msg) {
        if (ON) {
            log(msg);
        }
    }

    private static void log(String msg) {
        System.err.println("#" + seq.incrementAndGet() + "/" + Thread.currentThread().getName() + " " + msg);
    }

    static long scriptExecutorSeq() {
        return SCRIPT_EXECUTOR_SEQ.incrementAndGet();
    }

    public static boolean on() {
        return ON;
    }
}
