package kd.bos.debug;

import java.io.Serializable;

import kd.bos.script.ScriptExecutorFactory;
import kd.bos.script.debug.DebugThreadType;

/**
 * The script debug session a request belongs to: its debug id and the debug thread type it runs on
 * ("main" runs the script, "cmd" the debugger's commands).
 */
public class DebugInfo implements Serializable {
    private static final long serialVersionUID = -5521209916286327017L;

    private final String debugId;
    private final String debugThreadType;

    public DebugInfo(String debugId, String debugThreadType) {
        this.debugId = debugId;
        this.debugThreadType = debugThreadType;
    }

    public String getDebugId() {
        return debugId;
    }

    public String getDebugThreadType() {
        return debugThreadType;
    }

    public boolean isCmd() {
        return "cmd".equals(debugThreadType);
    }

    /**
     * Gives the current thread the script debug session of a request (none for null), as the
     * script engine reads it (ScriptExecutorFactory's thread debug id).
     */
    public static void setupThreadDebug(DebugInfo di) {
        if (di == null || di.debugId == null) {
            ScriptExecutorFactory.clearThreadDebug(null);
        } else {
            ScriptExecutorFactory.setupThreadDebug(di.debugId, DebugThreadType.valueOf(di.debugThreadType));
        }
    }
}
