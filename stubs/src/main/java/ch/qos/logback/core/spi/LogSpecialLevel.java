/*
 * Stand-in for ch.qos.logback.core.spi.LogSpecialLevel, a member the platform added to its patched
 * logback (outside code that cannot be had; see README, "stubs/"). Written from its one caller,
 * SpecialLevelFilter: the level a request asks for in its tag map ("rcinfo"), under "logLevel".
 */
package ch.qos.logback.core.spi;

import java.util.Map;

import ch.qos.logback.classic.Level;

public class LogSpecialLevel {
    public static final String TAG_KEY = "logLevel";

    private LogSpecialLevel() {
    }

    /**
     * The level named in the tag map (any case), or null when it names none.
     */
    public static Level getLevel(Map<String, String> taginfo) {
        String level = taginfo.get(TAG_KEY);
        return level == null ? null : Level.toLevel(level, null);
    }
}
