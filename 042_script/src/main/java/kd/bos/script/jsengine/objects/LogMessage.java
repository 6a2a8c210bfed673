/*
 * A serializable log record holding text, level and creation time. KConsoleObject builds it
 * directly, and four factories here build it with a fixed level.
 */
package kd.bos.script.jsengine.objects;

import java.io.Serializable;

public class LogMessage implements Serializable {
    private static final long serialVersionUID = 5298680627084196596L;
    /**
     * Milliseconds since the epoch, taken when the record is constructed.
     */
    private long time;
    private String message;
    private Level level;

    public static LogMessage info(String message) {
        return new LogMessage(message, Level.info);
    }

    public static LogMessage warn(String message) {
        return new LogMessage(message, Level.warn);
    }

    public static LogMessage debug(String message) {
        return new LogMessage(message, Level.debug);
    }

    public static LogMessage error(String message) {
        return new LogMessage(message, Level.error);
    }

    public enum Level {
        /**
         * Declared from most to least severe, so error has ordinal 0 and debug has ordinal 3.
         */
        error, warn, info, debug
    }

    public LogMessage(String message, Level level) {
        this.message = message;
        this.level = level;
        this.time = System.currentTimeMillis();
    }

    public long getTime() {
        return time;
    }

    public String getMessage() {
        return message;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public String toString() {
        // Gives "[warn]" followed by the millisecond time, a colon and the text.
        return "[" + level + "]" + time + ": " + message;
    }
}
