package kd.bos.kdtx.sdk.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.kdtx.sdk.session.Session;

/**
 * The thread's EC facade context (ECGlobalSession): its session, and the error flag and message
 * that make end roll back.
 */
public class DtxContext {

    private static ThreadLocal<Map<String, Object>> threadLocal = ThreadLocal.withInitial(HashMap::new);

    private static final String SESSION = "session";
    private static final String ERROR = "error";
    private static final String ERROR_MESSAGE = "error_message";

    public static Session getDtxSession() {
        return (Session) threadLocal.get().get(SESSION);
    }

    public static void setDtxSession(Session session) {
        threadLocal.get().put(SESSION, session);
    }

    public static boolean isError() {
        return Boolean.TRUE.equals(threadLocal.get().get(ERROR));
    }

    public static void setError(boolean error) {
        threadLocal.get().put(ERROR, error);
    }

    public static void setErrorMessage(String message) {
        threadLocal.get().put(ERROR_MESSAGE, message);
    }

    /**
     * Drops the thread's whole context.
     */
    public static void remove() {
        threadLocal.remove();
    }
}
