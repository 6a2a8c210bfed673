package kd.bos.debug;

import java.io.Serializable;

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
}
