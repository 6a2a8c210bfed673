/*
 * Immutable outcome of ActionSpi.execute. WatchServer stores getResult().name() and getMessage()
 * in the action history.
 */
package kd.bos.ha.watch.action;

/**
 * An action's run: its result and a message.
 */
public class ActionExecResult {
    private final ActionResultEnum result;
    private final String message;

    private ActionExecResult(ActionResultEnum result, String message) {
        this.result = result;
        this.message = message;
    }

    /**
     * The only way to build a result, as the constructor is private; the spis pass an empty
     * message on success.
     */
    public static ActionExecResult WithResult(ActionResultEnum result, String message) {
        return new ActionExecResult(result, message);
    }

    public ActionResultEnum getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
