/*
 * Holds process-wide script settings in static fields. Strict mode is read once from a system
 * property and can be overridden in memory. The run timeout, debug timeout and instruction limit
 * start at defaults and are kept current by configuration observers registered in the static
 * block.
 */
package kd.bos.script;

import kd.bos.util.ConfigurationUtil;

public final class ScriptConfig {

    private static boolean strictModel;

    private static long timeOut;
    private static long debugTimeOut;

    /**
     * Default limit, replaced when kscript.maxInstructions is configured.
     */
    private static long maxInstructions = 1000000000L;

    static {
        strictModel = Boolean.parseBoolean(System.getProperty("script.strict_model", "false"));

        timeOut = 10 * 60 * 1000L;
        // Configured values are minutes and are stored as milliseconds, e.g. 10 becomes 10 * 60 *
        // 1000 = 600000.
        ConfigurationUtil.observeInteger("script.timeout", 10, t -> timeOut = t * 60 * 1000);
        debugTimeOut = 60 * 60 * 1000L;
        ConfigurationUtil.observeInteger("script.debug.timeout", 60 * 1, t -> debugTimeOut = t * 60 * 1000);
        ConfigurationUtil.observeLong("kscript.maxInstructions", maxInstructions, v -> maxInstructions = v);
    }

    private ScriptConfig() {
    }

    public static boolean isStrictMode() {
        return strictModel;
    }

    public static void setStrictMode(boolean b) {
        strictModel = b;
    }

    public static long getTimeOut() {
        return timeOut;
    }

    public static long getDebugTimeOut() {
        return debugTimeOut;
    }

    public static long getMaxInstructions() {
        return maxInstructions;
    }

}
