/*
 * Gives scripts a console whose info, warn, debug and error calls join their arguments into one
 * line. A line is recorded only if the object was created on the debug main thread. Recorded lines
 * queue up until getLogMessages drains them.
 */
package kd.bos.script.jsengine.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.script.debug.DebugManager;

import org.mozilla.javascript.Context;

@KSObject(name = "Console", namespace = "")
public class KConsoleObject implements ScriptObject {
    public static final String const_name = "console";

    private ConcurrentLinkedQueue<LogMessage> logs = new ConcurrentLinkedQueue<>();
    private Object lock = new Object();
    /**
     * Read once at construction, so using the object from another thread later does not change
     * whether it records.
     */
    private boolean atDebug = DebugManager.currentIsDebugMainThread();

    @Deprecated
    @KSMethod
    public void out(Object value) {
        doLog(LogMessage.Level.info, value);
    }

    @KSMethod
    public void info(Object... msgs) {
        doLog(LogMessage.Level.info, msgs);
    }

    @KSMethod
    public void warn(Object... msgs) {
        doLog(LogMessage.Level.warn, msgs);
    }

    @KSMethod
    public void debug(Object... msgs) {
        doLog(LogMessage.Level.debug, msgs);
    }

    @KSMethod
    public void error(Object... msgs) {
        doLog(LogMessage.Level.error, msgs);
    }

    @KSMethod
    public List<LogMessage> getLogMessages() {
        List<LogMessage> ret;
        // Copy and clear run under one lock, so a line added by doLog cannot land between them and
        // be dropped.
        synchronized (lock) {
            ret = new ArrayList<>(logs);
            logs.clear();
        }
        return ret;
    }

    private void doLog(LogMessage.Level level, Object... msgs) {
        StringBuilder sb = new StringBuilder();
        if (msgs != null && msgs.length > 0) {
            for (int i = 0; i < msgs.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                // Context.toString applies script string conversion. Arguments a, b, c become "a,
                // b, c", and no arguments give an empty message.
                sb.append(Context.toString(msgs[i]));
            }
        }
        String msg = sb.toString();

        if (atDebug) {
            synchronized (lock) {
                logs.add(new LogMessage(msg, level));
            }
        }
    }
}
