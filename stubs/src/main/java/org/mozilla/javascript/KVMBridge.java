/*
 * Stand-in for org.mozilla.javascript.KVMBridge, a class the platform added to its patched Rhino
 * (outside code that cannot be had; see README, "stubs/"). Written from its callers in the script
 * engine (042_script): the current thread's Context enter depth, and leaving the Context
 * altogether.
 */
package org.mozilla.javascript;

/**
 * Reaches the thread's Rhino Context from outside the package: its enter depth, and exiting every
 * level of it.
 */
public final class KVMBridge {

    private KVMBridge() {
    }

    /**
     * How many times the current thread entered its Context without exiting; 0 without one.
     */
    public static int getEnterCount() {
        Context cx = Context.getCurrentContext();
        return cx == null ? 0 : cx.enterCount;
    }

    /**
     * Exits the current thread's Context at every level, so the thread has none.
     */
    public static void doExist() {
        while (Context.getCurrentContext() != null) {
            Context.exit();
        }
    }

    /**
     * doExist for thread t: the calling thread's own Context is exited; another thread's Context
     * can only be left by that thread, and goes with it when it ends.
     */
    public static void doExist(Thread t) {
        if (t == Thread.currentThread()) {
            doExist();
        }
    }
}
